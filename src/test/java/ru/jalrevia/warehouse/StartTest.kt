/*
 * Tests what a launch does with stored state. A saved session leads to Home online, or offline
 * with the cached data when its server is unreachable. A chosen theme survives a relaunch, and a
 * manual sync renews the badge. relaunch closes the last scenario by reflection and starts a new
 * one, so stored preferences and the cache carry over while the view model does not.
 */
package ru.jalrevia.warehouse

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Waits until the busy bar is gone. */
internal fun AppTest.settle() = compose.waitUntil(20_000) {
    // Waits until no node carries progress range info, which marks the busy bar.
    compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
}

internal fun AppTest.profile() {
    settle()
    compose.onNodeWithContentDescription("Профиль").performClick()
    compose.waitForIdle()
}

class StartTest : AppTest() {
    /** A new activity and view model, the previous one closed (AppTest keeps its scenarios private). */
    private fun relaunch() {
        (AppTest::class.java.getDeclaredField("scenarios").apply { isAccessible = true }.get(this) as List<*>)
            .filterIsInstance<ActivityScenario<*>>().last().close()
        launch()
    }

    private fun badge() = await("синхронизация ", true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    @Test fun loginWithoutSessionHomeWithRefreshedSessionOfflineKeepsCache() {
        signIn()
        await("Найти оборудование")
        settle()
        relaunch()
        await("Онлайн · синхронизация ", true)
        // Saves a session pointing at an address with no server, so the next launch cannot reach
        // it.
        CredentialsStore(activity { it.application }).save(Session("http://127.0.0.2:8081", "t", "admin"), "admin123", ServerOption.TEST)
        relaunch()
        await("Нет связи: доступна сохранённая база, действия заблокированы")
        await("Офлайн · синхронизация ", true)
        await("Справочник")
    }

    @Test fun themeChosenInProfileIsKeptForNextLaunch() {
        signIn()
        await("Найти оборудование")
        profile()
        compose.onNodeWithText(ThemeMode.AUTO.title).assertIsSelected()
        click(ThemeMode.DARK.title)
        // The theme is written to the warehouse-ui preferences at once, before any relaunch.
        assertEquals("DARK", activity { it.getSharedPreferences("warehouse-ui", 0).getString("theme_mode", null) })
        relaunch()
        profile()
        compose.onNodeWithText(ThemeMode.DARK.title).assertIsSelected()
    }

    @Test fun syncButtonRenewsLastSyncOnline() {
        signIn()
        settle()
        val before = badge()
        // Waits past a second so the renewed sync time can differ from the one read before.
        Thread.sleep(1_100)
        compose.onNodeWithContentDescription("Синхронизировать").performClick()
        await("Офлайн-база и история обновлены")
        assertNotEquals(before, badge())
        assertTrue(badge().startsWith("Онлайн · "))
    }
}
