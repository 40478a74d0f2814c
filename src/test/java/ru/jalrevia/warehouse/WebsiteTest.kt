package ru.jalrevia.warehouse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebsiteTest : AppTest() {
    private val origin = "http://127.0.0.1:8081"

    private fun site(baseUrl: String, token: String? = null) = ActivityScenario.launchActivityForResult<FullWebsiteActivity>(
        FullWebsiteActivity.intent(ApplicationProvider.getApplicationContext(), baseUrl, token)
    )

    private fun <T> ActivityScenario<FullWebsiteActivity>.on(block: (FullWebsiteActivity) -> T): T {
        compose.waitForIdle()
        var result: T? = null
        onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private fun web(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { web(group.getChildAt(it)) } }

    private fun FullWebsiteActivity.page() = shadowOf(web(window.decorView)!!)

    @Test fun homeOpensWebsiteAndTakesItsSessionBack() {
        signIn()
        click("Полный склад — все разделы")
        val started = activity { shadowOf(it).nextStartedActivityForResult.intent }
        assertEquals(FullWebsiteActivity::class.java.name, started.component?.className)
        val viewer = (runBlocking { WarehouseApi().login(origin, "viewer", "viewer123") } as LoginResult.Authenticated).session.token
        val exp = System.currentTimeMillis() / 1000 + 600
        ActivityScenario.launchActivityForResult<FullWebsiteActivity>(started).use { s ->
            s.on { (it.page().getJavascriptInterface("WarehouseBridge") as FullWebsiteActivity.WebsiteBridge).signedIn(viewer, "viewer", exp) }
            assertEquals(Activity.RESULT_OK, s.result.resultCode)
            assertEquals(Session(origin, viewer, "viewer", exp * 1000), FullWebsiteActivity.resultSession(s.result.resultData))
            activity { shadowOf(it).receiveResult(started, s.result.resultCode, s.result.resultData) }
        }
        await("Козлов", substring = true)
    }

    @Test fun trustedStartPageOnlyAndDownloadOpenedOrShared() {
        site("https://elsewhere.example").use { assertEquals(Lifecycle.State.DESTROYED, it.state) }
        val token = (runBlocking { WarehouseApi().login(origin, "admin", "admin123") } as LoginResult.Authenticated).session.token
        site(origin, token).use { scenario ->
            scenario.on {
                val page = it.page()
                assertEquals(origin, page.lastLoadedUrl)
                assertEquals("Bearer $token", page.lastAdditionalHttpHeaders["Authorization"])
                page.downloadListener.onDownloadStart("$origin/documents/sample.docx", "", "attachment; filename=\"sample.docx\"", "application/octet-stream", 0)
            }
            await("Документ готов")
            val docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            val uri = Uri.parse("content://ru.jalrevia.warehouse.files/cache/downloads/sample.docx")
            assertEquals("PK", scenario.on { File(it.cacheDir, "downloads/sample.docx").readBytes().copyOf(2).decodeToString() })
            await("Поделиться").performClick()
            val chooser = scenario.on { shadowOf(it).nextStartedActivity }
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND to docx, send.action to send.type)
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
            await("Открыть").performClick()
            val view = scenario.on { shadowOf(it).nextStartedActivity }
            assertEquals(listOf(Intent.ACTION_VIEW, uri, docx), listOf(view.action, view.data, view.type))
        }
    }
}
