/*
 * Drives the equipment card end to end: search by UUID, text and QR, characteristics and photos,
 * offline fallback, and undo against applying changes. Each test first receives its own switches
 * directly through WarehouseApi with a lazily made admin session, then signs in and works the UI
 * by visible text. The tag prefix gives each test instance its own serials, so a search by tag
 * counts only that test's items. Before any result is read, helpers wait until no progress
 * indicator remains.
 */
package ru.jalrevia.warehouse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows

/** Jobs 7–13 on switches of their own, received through the server replacement for each test. */
class EquipmentTest : AppTest() {
    private val api = WarehouseApi()
    /**
     * Logs in once per test instance, on first use. The cast throws if the server answers with
     * anything other than Authenticated.
     */
    private val session by lazy { runBlocking { (api.login("http://127.0.0.1:8081", "admin", "admin123") as LoginResult.Authenticated).session } }
    /**
     * The current nanoTime in base 36, upper-cased, after an "EQ" prefix.
     */
    private val tag = "EQ" + System.nanoTime().toString(36).uppercase()
    /**
     * Matches any node with progress-bar semantics, that is, a progress indicator on screen.
     */
    private val busy = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    /**
     * Pads n into the last UUID group, so n needs exactly three digits: 101 gives …-000000000101.
     * Per the items KDoc, 101 is Склад Магадан, and the last test shows 102 is where a move to
     * Объект Ола ends.
     */
    private fun seedId(n: Int) = "00000000-0000-4000-8000-000000000$n"

    /** Receives switches with these serials at Склад Магадан; returns their ids. */
    private fun items(vararg serials: String): List<String> = runBlocking {
        // The quantity equals the number of serials, and no inventory numbers are sent.
        api.createReceipt(session, seedId(201), seedId(101), serials.size, serials.toList(), emptyList(), "Тест карточки")
        // single() fails unless each serial finds exactly one item.
        serials.map { api.searchEquipment(session, it).single().getString("id") }
    }

    /**
     * Writes a 4×4 PNG into the cache dir and returns that File.
     */
    private fun png(name: String) = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Waits up to 20 s until no progress indicator remains.
     */
    private fun idle() = compose.waitUntil(20_000) { compose.onAllNodes(busy).fetchSemanticsNodes().isEmpty() }

    private fun done(text: String) {
        await(text)
        idle()
    }

    /**
     * Unlike click, it does not scroll the node into view first.
     */
    private fun press(text: String) {
        await(text).performClick()
        compose.waitForIdle()
    }

    /**
     * Text replacement clears the previous query before the new one is typed.
     */
    private fun search(text: String) {
        idle()
        compose.onNode(hasText("Серийный номер, INV, UUID или QR")).performScrollTo().performTextReplacement(text)
        click("Найти оборудование")
    }

    /**
     * Answers the last activity started for a result (scanner, gallery or camera) with the given
     * code and data.
     */
    private fun result(code: Int = Activity.RESULT_OK, data: Intent = Intent()) {
        activity { Shadows.shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, code, data) } }
        compose.waitForIdle()
    }

    /** The connection is lost: the view model works offline from here. */
    private fun offline() = activity { ViewModelProvider(it)[WarehouseViewModel::class.java].run { _state.value = _state.value.copy(online = false) } }

    /**
     * Succeeds only when the change list shows the entry "old → new".
     */
    private fun editSerial(old: String, new: String) {
        click("Изменить серийный номер")
        compose.onNode(hasSetTextAction() and hasText("Серийный номер")).performTextReplacement(new)
        press("Сохранить")
        done("Серийный номер: $old → $new")
    }

    /**
     * The expected entry starts at Склад Магадан, so this fits only items that have not moved yet.
     */
    private fun move(to: String) {
        click("Переместить оборудование")
        press("Выберите объект")
        press(to)
        compose.onNode(hasSetTextAction() and hasText("Причина")).performTextInput("Монтаж")
        press("Переместить")
        done("Местоположение: Склад Магадан → $to")
    }

    /**
     * The first id opens its card directly. Text search then finds all three items online,
     * including the third one made after sign-in. Offline, the search finds only the two that were
     * already cached, and an unknown text yields the not-found message.
     */
    @Test fun uuidOpensAtOnceTextFindsCandidatesOnServerOrInCacheOrNone() {
        // Destructuring keeps only the first of the two ids.
        val (first) = items("$tag-1", "$tag-2")
        signIn()
        search(first)
        done("Серийный номер: $tag-1")
        click("Вернуться")
        items("$tag-3") // on the server, not yet in the cache
        search(tag)
        done("Найдено вариантов: 3")
        click("$tag-2")
        done("Серийный номер: $tag-2")
        click("Вернуться")
        search("Нет-$tag")
        done("Оборудование «Нет-$tag» не найдено")
        // From here the search runs on the cache, which lacks the third item, so two candidates
        // are found.
        offline()
        search(tag)
        done("Найдено вариантов: 2")
    }

    /**
     * A scan result in the form ":<database id>:<uuid>:" opens the card; a cancelled scan shows
     * the scanner's failure message.
     */
    @Test fun scannedQrOpensCardAndCancelledScanSaysSo() {
        val (id) = items("$tag-Q")
        signIn()
        idle()
        click("Сканировать QR")
        result(data = Intent().putExtra("SCAN_RESULT", ":${QrParser.TEST_DATABASE_ID}:$id:"))
        done("Серийный номер: $tag-Q")
        click("Вернуться")
        click("Сканировать QR")
        result(Activity.RESULT_CANCELED)
        await("Сканер не смог прочитать QR")
    }

    @Test fun cardShowsCharacteristicsThumbnailsFullPhotoAndCachedCopyOffline() {
        val (id) = items("$tag-C")
        // The photo is uploaded before sign-in, so the card loads it from the server; upload sends
        // the file name c.png, which the thumbnail shows as its content description.
        runBlocking { api.uploadPhoto(session, id, Uri.fromFile(png("c.png")), ApplicationProvider.getApplicationContext<Context>().contentResolver) }
        signIn()
        search(id)
        done("Серийный номер: $tag-C")
        await("Местоположение: Склад Магадан")
        await("Тип разъёма: RJ45")
        await("Количество портов: 24")
        compose.onNode(hasContentDescription("c.png")).performSemanticsAction(SemanticsActions.OnClick)
        done("Фотография оборудования")
        press("Закрыть")
        // Checks that the full-photo dialog has closed.
        compose.onAllNodes(hasText("Фотография оборудования")).assertCountEquals(0)
        offline()
        click("Обновить карточку")
        done("Офлайн: показаны сохранённые данные")
        await("Серийный номер: $tag-C")
        compose.onNode(hasContentDescription("c.png")).assertExists()
    }

    /**
     * Applies a serial edit, a move and two photos. It checks that both photos already exist on
     * the server, then undoes everything and expects the original serial, Склад Магадан and no
     * photos.
     */
    @Test fun serialMovePhotosLeaveUndoStepsThatUndoAllReverts() {
        val (id) = items("$tag-U")
        signIn()
        search(id)
        editSerial("$tag-U", "$tag-V")
        move("Объект Сокол")
        click("Добавить фотографию")
        press("Галерея")
        result(data = Intent().setData(Uri.fromFile(png("g.png"))))
        done("Фотография добавлена")
        click("Добавить фотографию")
        press("Камера")
        // Writes equipment-camera.jpg into the cache dir before the OK result arrives with an
        // empty Intent.
        png("equipment-camera.jpg")
        result()
        done("Фотография добавлена")
        assertEquals(2, compose.onAllNodes(hasText("Фотография: — → Добавлена новая фотография")).fetchSemanticsNodes().size)
        assertEquals(2, runBlocking { api.getEquipmentPhotos(session, id) }.size)
        click("Отменить все изменения")
        done("Все изменения текущей карточки отменены")
        compose.onAllNodes(hasText("Изменения")).assertCountEquals(0)
        val item = runBlocking { api.getEquipment(session, id) }
        assertEquals(listOf("$tag-U", seedId(101), 0), listOf(item.getString("serial_number"), item.getString("location_id"), runBlocking { api.getEquipmentPhotos(session, id) }.size))
    }

    /**
     * After applying, nothing is left to undo and the server keeps the new serial and location. A
     * later edit survives leaving and reopening the card, which then shows no pending changes.
     */
    @Test fun appliedChangesStayOnServerAndBackGoesHome() {
        val (id) = items("$tag-A")
        signIn()
        search(id)
        editSerial("$tag-A", "$tag-B")
        move("Объект Ола")
        click("Применить изменения")
        await("Изменения применены: 2")
        compose.onAllNodes(hasText("Изменения")).assertCountEquals(0)
        click("Отменить все изменения")
        done("Нет изменений для отмены")
        val item = runBlocking { api.getEquipment(session, id) }
        assertEquals(listOf("$tag-B", seedId(102)), listOf(item.getString("serial_number"), item.getString("location_id")))
        editSerial("$tag-B", "$tag-C")
        click("Вернуться")
        search(id)
        done("Серийный номер: $tag-C")
        compose.onAllNodes(hasText("Изменения")).assertCountEquals(0)
    }
}
