/*
 * Drives WarehouseViewModel actions directly, through act, as admin against the server
 * replacement, and checks the rules those actions enforce. These cover receipt quantities, planned
 * receipts, transit due dates, one mark per instance in inventory, and the rule that only a draft
 * report takes photos or can be finalized. Server state is read back through api wherever the view
 * model's own copy would not prove the write.
 */
package ru.jalrevia.warehouse

import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SectionRulesTest : SectionAppTest() {
    @Test fun receiptClampsQuantityAndPlannedModelAddsNoEquipment() {
        home()
        val ups = "00000000-0000-4000-8000-000000000202"
        // Counts the server's items of model ups at SOKOL, so each receipt below is measured by
        // difference.
        val count = { runBlocking { api.getList(session, "/api/v1/equipment") }.count { it.optString("model_id") == ups && it.optString("location_id") == SOKOL } }
        val before = count()
        // A quantity of 0 is raised to one item, and only the first serial is used.
        act { createReceipt(ups, SOKOL, 0, listOf("Q$stamp-1", "Q$stamp-2"), emptyList(), "") }
        assertEquals(listOf("Q$stamp-1"), state.equipment.mapNotNull { it.serialNumber }.filter { it.startsWith("Q$stamp") })
        act { createReceipt(ups, SOKOL, 250, emptyList(), emptyList(), "") }
        // 250 is capped at 100, plus the one item from the first receipt.
        assertEquals(before + 101, count())
        assertEquals("ИБП APC Smart-UPS 1500 · Объект Сокол · 100 шт.", state.changes.single().newValue)
        // A planned model adds no equipment, and the blank comment is replaced by the fixed
        // planned-receipt text.
        act { createReceipt(vm.plannedModelId, SOKOL, 5, emptyList(), emptyList(), " ") }
        assertEquals(before + 101, count())
        assertEquals("новая модель · Объект Сокол", state.changes.single().newValue)
        assertEquals("Внесение запланированного оборудования из мобильного приложения", state.operations.first { it.kind == "planned_receipt" }.comment)
    }

    @Test fun transitDueDateMeansEndOfDayAndNeedsDestination() {
        val id = items("U$stamp").single()
        send(id, TRANSIT, SOKOL)
        home()
        // Sets the due date and destination on the delivery of id, then returns what the app holds
        // for both.
        val due = { value: String, destination: String? ->
            val movement = { state.pendingDeliveries.single { it.equipmentId == id } }
            val movementId = movement().id
            act { updateTransit(movementId, destination, value, "", "", "Отправка") }
            movement().let { it.deliveryDueAt to it.expectedDestinationLocationId }
        }
        // With no destination the update is refused: the due date stays empty and SOKOL stays set.
        assertEquals(null to SOKOL, due("2030-01-02", null))
        assertEquals("Выберите объект назначения", state.message)
        // A bare date becomes 23:59 of that day at the +11:00 offset. A full timestamp is kept as
        // given, and a blank value clears the date.
        assertEquals("2030-01-02T23:59:00+11:00" to OLA, due("2030-01-02", OLA))
        assertEquals("2030-01-03T10:00:00+11:00" to OLA, due("2030-01-03T10:00:00+11:00", OLA))
        assertEquals(null to OLA, due(" ", OLA))
    }

    @Test fun inventoryMarksEachInstanceOnce() {
        val id = items("V$stamp", at = OLA).single()
        home()
        // The same id is passed twice yet counted once.
        assertEquals("Инвентаризация проведена: отмечено 1", act { submitInventory(OLA, CAMERA, listOf(id, id), "Пересчёт $stamp") })
    }

    @Test fun onlyDraftReportTakesPhotosAndFinalizes() {
        home()
        act { createTechnicalReport(OLA, "Монтаж", "Работы $stamp", "Готово") }
        val draft = state.selectedReport!!
        // The app's copy says final while the server's is still a draft: the app itself must refuse.
        vm._state.value = state.copy(selectedReport = draft.copy(status = "final"))
        // A one-byte file is enough for an upload attempt.
        val photo = activity { File(it.cacheDir, "q.jpg").apply { writeBytes(byteArrayOf(1)) } }
        val resolver = activity { it.contentResolver }
        assertEquals("Фотографии добавляются только в черновик отчёта", act { uploadReportPhoto(Uri.fromFile(photo), resolver, "x") })
        assertEquals("Отчёт уже завершён", act { finalizeTechnicalReport() })
        // Reloading from the server shows the report still a draft with no attachments, so neither
        // refused call reached it.
        vm.selectReport(draft.id)
        until { it.selectedReport?.status == "draft" }
        assertEquals(emptyList<ReportAttachment>(), state.selectedReport!!.attachments)
    }
}
