/*
 * Signs in against the test server, waits for the offer of version 1.4.0, taps download and checks
 * that an ACTION_VIEW intent opens the APK's URL.
 */
package ru.jalrevia.warehouse

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppUpdateTest : AppTest() {
    @Test fun syncOffersNewerVersionAndOpensItsDownload() {
        signIn()
        await("Версия 1.4.0")
        click("Скачать и обновить")
        val started = activity { shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://127.0.0.1:8081/downloads/warehouse.apk", started.dataString)
    }
}
