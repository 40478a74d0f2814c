/*
 * Gives the section screen tests a shared base, SectionAppTest, and runs each section's flow
 * through the real Compose UI. The base makes data first through its own WarehouseApi login,
 * tagging serials with stamp. It then signs in to Home as admin and reads the activity's view
 * model to assert what the app holds. act, until and idle wait on state.busy and state.message, so
 * each step starts from a settled app. Screen helpers click inside dialogs, pick from searchable
 * selects and open cards by serial.
 */
package ru.jalrevia.warehouse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Data made on the server replacement first, then admin on Home, the view model at hand for reading what the app holds. */
abstract class SectionAppTest : AppTest() {
    companion object {
        /**
         * Fixed ids of places and a model on the server replacement; picking «В пути» on dispatch
         * moves an item to TRANSIT.
         */
        const val STORE = "00000000-0000-4000-8000-000000000101"
        const val OLA = "00000000-0000-4000-8000-000000000102"
        const val TRANSIT = "00000000-0000-4000-8000-000000000103"
        const val SOKOL = "00000000-0000-4000-8000-000000000104"
        const val CAMERA = "00000000-0000-4000-8000-000000000203"
    }

    /**
     * A tag in base 36, made per instance, so serials made by different tests on the shared server
     * do not collide.
     */
    val stamp = "S" + System.nanoTime().toString(36).uppercase()
    /**
     * A client and session separate from the app's own, used only to prepare and read server data.
     */
    val api = WarehouseApi()
    val session by lazy { runBlocking { (api.login("http://127.0.0.1:8081", "admin", "admin123") as LoginResult.Authenticated).session } }
    /**
     * ViewModelProvider on the activity returns the same view model its screens use.
     */
    val vm by lazy { activity { ViewModelProvider(it)[WarehouseViewModel::class.java] } }
    /**
     * Reads the current value at each access rather than keeping a snapshot.
     */
    val state get() = vm.state.value

    /** A session saved by an earlier test of this JVM would skip the login. */
    @Before fun signedOut() {
        // commit writes synchronously, so the clear is done before the test goes on.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("warehouse-credentials", 0).edit().clear().commit()
    }

    fun home() {
        signIn()
        // «Приёмка» appears once Home is shown.
        await("Приёмка")
        idle()
    }

    /**
     * Fails after 20 seconds, and a state that matches while busy is not accepted.
     */
    fun until(check: (WarehouseUiState) -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        !state.busy && check(state)
    }

    fun idle() = until { true }

    /** Runs a view model action and returns the message it ends with. */
    fun act(block: WarehouseViewModel.() -> Unit): String {
        idle()
        // Clearing the message first makes until wait for this action's message rather than one
        // left over.
        vm.clearMessage()
        vm.block()
        until { it.message != null }
        return state.message!!
    }

    /** New cameras with these serials at the place, received on the server in one operation; returns their ids. */
    fun items(vararg serials: String, at: String = STORE): List<String> = runBlocking {
        // Makes one receipt with as many cameras as serials, using the first serial as comment.
        // Each serial is then searched to get its id, and single throws unless exactly one item
        // matches.
        api.createReceipt(session, CAMERA, at, serials.size, serials.toList(), emptyList(), serials.first())
        serials.map { api.searchEquipment(session, it).single().getString("id") }
    }

    /**
     * Moves the item at once on the server, outside the app, with a fixed reason.
     */
    fun send(id: String, to: String, destination: String? = null) = runBlocking { api.move(session, id, to, "Отправка", destination) }

    fun result(data: Intent) {
        activity {
            val shadow = shadowOf(it)
            // Answers the activity the app last started for a result, as if the user had returned
            // data.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        }
        compose.waitForIdle()
    }
}

class SectionScreensTest : SectionAppTest() {
    private val cameraTitle = "Камера Hikvision DS-2CD2143 · DS-2CD2143G2-I"

    private fun dialogClick(text: String) {
        // Excludes text fields, whose label may hold the same words as the button.
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog()) and !hasSetTextAction()).performClick()
        compose.waitForIdle()
    }

    private fun dialogType(label: String, value: String) =
        compose.onNode(hasText(label) and hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(value)

    /** Opens a SearchableSelect, searches for the option and chooses it. */
    private fun pick(field: String, option: String) {
        click(field)
        // The dialog's one text field is the search box.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(option)
        dialogClick(option)
    }

    private fun openCard(serial: String) {
        // Searches from Home; the card is open once its serial line shows.
        type("Серийный номер, INV, UUID или QR", serial)
        click("Найти оборудование")
        await("Серийный номер: $serial")
    }

    @Test fun writeOffFromCard() {
        items("W$stamp")
        home()
        openCard("W$stamp")
        click("Списать оборудование")
        // Writes the item off through the card's dialog, then expects the shown status to change.
        dialogType("Причина списания", "Разбит")
        dialogClick("Списать")
        await("Статус: Списано")
    }

    @Test fun dispatchFromCard() {
        val id = items("D$stamp").single()
        home()
        openCard("D$stamp")
        // Leaves an unapplied move on the card before dispatch.
        act { move(OLA, "Перед выдачей") }
        click("Выдать / отправить")
        // «В пути» sends the item to TRANSIT. The expected destination and the typed texts are
        // checked below on the pending delivery.
        pick("Место выдачи или «В пути»", "В пути")
        pick("Ожидаемое назначение", "Объект Сокол")
        type("Отправитель", "Петров")
        type("Трек-номер / накладная", "TRK-$stamp")
        type("Основание выдачи", "Монтаж")
        click("Оформить выдачу")
        await("Выдача/отправка зарегистрирована")
        val sent = state.pendingDeliveries.single { it.equipmentId == id }
        assertEquals(listOf(TRANSIT, SOKOL, "TRK-$stamp", "Петров", "Монтаж"), listOf(sent.toLocationId, sent.expectedDestinationLocationId, sent.trackingNumber, sent.senderName, sent.reason))
        // the card is closed: its unapplied move is no undo step of the next card
        assertEquals(0 to 0, state.undoActions.size to state.changes.size)
    }

    @Test fun receiptCreatesEquipment() {
        home()
        click("Приёмка")
        pick("Модель", cameraTitle)
        pick("Назначение", "Склад Магадан")
        // Scrolls the quantity field into view, then replaces its value.
        compose.onNode(hasText("Количество") and hasSetTextAction()).performScrollTo().performTextReplacement("2")
        type("Серийные номера", "R$stamp-1\nR$stamp-2")
        type("Инвентарные номера", "INV-$stamp")
        type("Комментарий", "Поставка")
        click("Провести приёмку")
        await("Приёмка оформлена: Склад Магадан, Камера Hikvision DS-2CD2143")
        // The list refresh may land after the message, so the test waits until the second item is
        // there.
        until { s -> s.equipment.any { it.serialNumber == "R$stamp-2" } }
        val made = state.equipment.filter { it.serialNumber.orEmpty().startsWith("R$stamp") }.sortedBy { it.title }
        // Two items land at STORE. The one inventory number goes to the item that sorts first by
        // title, and the other gets none.
        assertEquals(listOf("INV-$stamp" to STORE, null to STORE), made.map { it.inventoryNumber to it.locationId })
    }

    @Test fun deliveriesConfirmEditCancel() {
        // Three cameras are sent to TRANSIT with SOKOL expected; one is then confirmed, one edited
        // and one cancelled.
        val ids = items("${stamp}A", "${stamp}B", "${stamp}C")
        ids.forEach { send(it, TRANSIT, SOKOL) }
        home()
        click("Доставки в пути")
        await("${stamp}A · Камера Hikvision DS-2CD2143")
        idle()
        // Assumes the screen lists deliveries in the order of state.pendingDeliveries, so the
        // button at the same index belongs to that item.
        val row = { button: String, id: String ->
            val index = state.pendingDeliveries.indexOfFirst { it.equipmentId == id }
            compose.onAllNodes(hasText(button) and !hasAnyAncestor(isDialog()))[index].performScrollTo().performClick()
            compose.waitForIdle()
        }
        row("Доставлено", ids[0])
        dialogType("Комментарий", "Принято")
        dialogClick("Подтвердить")
        await("Доставка подтверждена")
        row("Изменить", ids[1])
        // A bare date is shown below as the end of that day at +11:00.
        dialogType("Срок доставки, ГГГГ-ММ-ДД", "2030-05-20")
        dialogType("Трек-номер", "TRK-$stamp")
        dialogClick("Сохранить")
        await("срок 2030-05-20T23:59:00+11:00 · TRK-$stamp", substring = true)
        row("Отменить отправку", ids[2])
        dialogType("Причина отмены", "Ошибка")
        dialogClick("Отменить отправку")
        await("Отправка отменена, оборудование возвращено")
        idle()
        // The confirmed item ends at SOKOL, the edited one stays in TRANSIT and pending, and the
        // cancelled one returns to STORE.
        assertEquals(listOf(SOKOL, TRANSIT, STORE), ids.map { id -> state.equipment.first { it.id == id }.locationId })
        assertEquals(listOf(ids[1]), state.pendingDeliveries.map { it.equipmentId }.filter { it in ids })
    }

    @Test fun inventoryRecount() {
        // Three items at SOKOL: one is marked by typing, one by scan, and the third stays
        // unmarked.
        items("${stamp}A", "${stamp}B", "${stamp}C", at = SOKOL)
        home()
        click("Инвентаризация")
        pick("Место", "Объект Сокол")
        pick("Тип оборудования", cameraTitle)
        type("Серийный или INV", "${stamp}A")
        compose.onNodeWithContentDescription("Добавить").performScrollTo().performClick()
        click("Сканировать экземпляр")
        // Returns the scanner's answer in the SCAN_RESULT extra.
        result(Intent().putExtra("SCAN_RESULT", "${stamp}B"))
        await("Отмечено экземпляров: 2")
        type("Комментарий", "Пересчёт $stamp")
        click("Провести инвентаризацию")
        await("Инвентаризация проведена: отмечено 2")
        // The recount's row shows the counted number and the comment.
        await("факт 2 · Пересчёт $stamp", substring = true)
    }

    /** The catalog's header fills Robolectric's default 470dp window; its list needs a taller one. */
    @Config(qualifiers = "h800dp")
    @Test fun catalogTypeNarrowsAndInstanceOpens() {
        items("K$stamp")
        home()
        click("Справочник")
        // Scrolls the scrollable list until the text is in it, then clicks it.
        val listed = { text: String ->
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
            compose.onNode(hasText(text)).performClick()
            compose.waitForIdle()
        }
        listed("Камера Hikvision DS-2CD2143")
        // The expected count comes from the app's own equipment list: cameras at STORE.
        await("Экземпляров: ${state.equipment.count { it.modelId == CAMERA && it.locationId == STORE }}")
        listed("K$stamp")
        await("Серийный номер: K$stamp")
    }

    @Test fun reportDraftPhotoFinalize() {
        home()
        click("Технические отчёты")
        pick("Объект", "Объект Ола")
        type("Тип работ", "Монтаж")
        type("Выполненные работы", "Работы $stamp")
        type("Результат работ", "Готово")
        click("Создать черновик")
        await("Черновик отчёта №", substring = true)
        // The number of the new draft, needed for the finalize message.
        val number = state.selectedReport!!.number
        type("Подпись к фотографии", "Шкаф $stamp")
        val photo = activity { File(it.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) } }
        click("Галерея")
        // Answers the gallery pick with a local file uri.
        result(Intent().setData(Uri.fromFile(photo)))
        await("p.jpg · Шкаф $stamp")
        click("Завершить отчёт и создать DOCX")
        await("Отчёт №$number завершён, DOCX создан")
        await("Завершён")
    }

    @Test fun historyNewestFirst() {
        listOf("1", "2").forEach { send(items("H$stamp-$it").single(), OLA) }
        home()
        click("История")
        idle()
        await("H$stamp-2 · Камера Hikvision DS-2CD2143")
        // Each node mentioning a serial of this test maps to 2 for the newer item and to 1
        // otherwise.
        val order = compose.onAllNodes(hasText("H$stamp-", substring = true)).fetchSemanticsNodes()
            .map { node -> if (node.config[SemanticsProperties.Text].any { "H$stamp-2" in it.text }) 2 else 1 }
        // Both serials appear twice, the newer before the older each time.
        assertEquals(listOf(2, 1, 2, 1), order)
    }
}
