/*
 * Tests transfer acts in two ways. Through the UI as admin, it goes from a new act to save,
 * search, conduct, DOCX view, archive and restore. It also calls buildData, parseCustomLines and
 * actExternalNumber directly. The helpers at the end wait for started activities, written
 * documents and nodes. viewStartedBy drains earlier intents before pressing, and noViewerFor turns
 * on Robolectric's activity check so that starting a viewer finds none.
 */
package ru.jalrevia.warehouse

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.LocalDate

class TransferActsTest : AppTest() {
    @Test fun adminCreatesSavesConductsArchivesRestoresAndOpensDocx() {
        signIn()
        click("Акты приёма-передачи")
        await("ООО «Ола-Связь»")
        click("Новый акт")
        await("Акт № ", true)
        type("Принимающая организация", "ООО «Тест-Акт»")
        // One custom line in the name | unit | quantity form.
        type("Сторонние позиции", "Кабель | м | 5")
        click("Списание")
        press("Сохранить")
        press("Закрыть")
        // The search narrows the list to the new act, whose row shows today's date and one
        // position.
        type("Поиск по номеру, оборудованию или участникам", "Тест-Акт")
        gone("ООО «Ола-Связь»")
        await("${LocalDate.now()} · 1 поз.")
        click("ООО «Тест-Акт»")
        await("Кабель | м | 5")
        // Turns on the last toggle of the act before conducting it.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        press("Провести")
        // Pressing DOCX starts a view intent carrying the DOCX MIME type.
        val docx = viewStartedBy("DOCX")
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", docx.type)
        // Pressed again with no viewer app, the file is still written and the app goes on.
        noViewerFor("DOCX")
        press("Закрыть")
        await("Проведён")
        // Exactly one archive button is shown.
        compose.onAllNodesWithText("В архив").assertCountEquals(1)
        click("В архив")
        click("Архив актов (1)")
        click("Восстановить")
        gone("Архив актов (1)")
        await("В архив")
    }

    @Test fun actDataCustomLinesAndNumberRules() {
        // Passes each form field as a mutable state, as the form holds them.
        val text = { value: String -> mutableStateOf(value) }
        val source = JSONObject().put("city", "x").put("kept", 1)
        val data = buildData(source, text(" 12/3 "), text(" 2025-02-01 "), text(" п. Ола "), text(" ООО А "), text(""), text(""), text(""), text(""),
            text(""), text(" к "), mutableStateOf(setOf("e1")), text("Кабель | м | 5\n\n Болт | | x \nШайба"))
        // Every field is trimmed except act_date, and source keeps its own city. The result copies
        // other keys such as kept without changing source.
        assertEquals(listOf("12/3", " 2025-02-01 ", "п. Ола", "ООО А", "к", "x"),
            listOf(data["external_number"], data["act_date"], data["city"], data["recipient_organization"], data["comment"], source["city"]))
        assertEquals(1, data.getInt("kept"))
        assertEquals("[\"e1\"]", data.getJSONArray("equipment_ids").toString())
        // A missing unit becomes шт, and a missing or non-numeric quantity becomes 1; the blank
        // line is skipped.
        assertEquals("""[{"name":"Кабель","unit":"м","quantity":5},{"name":"Болт","unit":"шт","quantity":1},{"name":"Шайба","unit":"шт","quantity":1}]""",
            data.getJSONArray("custom_items").toString())
        // Blank lines alone give no items.
        assertTrue(parseCustomLines(" \n").isEmpty())
        val act = JSONObject().put("number", 4)
        // With no external_number, or a blank one, the act's number is used; with neither, the
        // result is "0".
        assertEquals("4", actExternalNumber(act))
        assertEquals("4", actExternalNumber(act.put("data", JSONObject().put("external_number", " "))))
        assertEquals("12/3", actExternalNumber(act.put("data", JSONObject().put("external_number", "12/3"))))
        assertEquals("0", actExternalNumber(JSONObject()))
    }
}

/** Clicks [text] and returns the ACTION_VIEW intent with a content uri that it starts. */
internal fun AppTest.viewStartedBy(text: String): Intent {
    // FileProvider keeps the first test's data-dir roots in a static cache (each test has its own data dir)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // The shadow lets the test see the intents the activity started.
    val shadow = activity { Shadows.shadowOf(it) }
    // Drains intents started earlier, so the one peeked below belongs to this press.
    while (shadow.nextStartedActivity != null) Unit
    press(text)
    // idleMainLooper runs the posted start while waiting.
    compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); shadow.peekNextStartedActivity() != null }
    return shadow.nextStartedActivity.also {
        assertEquals(Intent.ACTION_VIEW, it.action)
        assertEquals("content", it.data?.scheme)
    }
}

/** Clicks [text] on a phone with no viewer app: the document is written, and the app goes on without one. */
internal fun AppTest.noViewerFor(text: String) {
    // Starting from an empty documents folder makes any new file the sign that the document was
    // written.
    val documents = activity { File(it.cacheDir, "documents") }.apply { deleteRecursively() }
    val application = Shadows.shadowOf(RuntimeEnvironment.getApplication())
    // With activity checks on, starting an intent that no activity resolves throws, as on a phone
    // without a viewer.
    application.checkActivities(true)
    press(text)
    compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); documents.list().orEmpty().isNotEmpty() }
    Thread.sleep(500) // the viewer is started right after the file is written
    ShadowLooper.idleMainLooper()
    compose.waitForIdle()
    // Turns the check off again for the steps that follow.
    application.checkActivities(false)
}

/** The node showing [text], scrolled to where it can scroll (dialog buttons and short dialogs cannot). */
internal fun AppTest.shown(text: String) =
    await(text).also { if (hasAnyAncestor(hasScrollAction()).matches(it.fetchSemanticsNode())) it.performScrollTo() }

internal fun AppTest.press(text: String) {
    shown(text).performClick()
    compose.waitForIdle()
}

/**
 * Fails if a node with the text is still shown after 20 seconds.
 */
internal fun AppTest.gone(text: String) =
    compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
