package ru.jalrevia.warehouse

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStub
import stubs.WarehouseStubServer

/**
 * The app as a user meets it: MainActivity under Robolectric, against the server replacement on 127.0.0.1:8081
 * (the surefire argLine points the test server setting there), with the keystore stand-in installed first.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule is empty because the activities are launched through ActivityScenario, not by the
     * rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun host() {
        // AndroidX keeps the view-model factory, with the first test's Application, in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the first test's file roots in a static cache too.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        AndroidKeyStoreStub.install()
        WarehouseStubServer.start()
    }

    /**
     * Every scenario is closed, so the next test starts with no activity alive.
     */
    @After fun close() = scenarios.forEach { it.close() }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    fun <T> activity(block: (MainActivity) -> T): T {
        var result: T? = null
        // onActivity runs the block before it returns, so result is set by the time it is read.
        scenarios.last().onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun await(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // This waits up to 20 s for the text and throws if it never shows.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        // When several nodes show the text, the first is used.
        return compose.onAllNodes(hasText(text, substring))[0]
    }

    fun click(text: String, substring: Boolean = false) {
        // The target may lie below a scrolling column, so it is scrolled into view before the
        // click. waitForIdle lets the click's effects settle.
        await(text, substring).performScrollTo().performClick()
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        compose.onNodeWithText(label).performScrollTo().performTextInput(value)
    }

    /** Signs in on the test server; Home is on screen after it. */
    fun signIn(username: String = "admin", password: String = "admin123") {
        launch()
        // The test server option is picked before the credentials, since the app signs in against
        // the chosen server.
        click(ServerOption.TEST.title)
        type("Пользователь", username)
        type("Пароль", password)
        click("Войти")
    }
}
