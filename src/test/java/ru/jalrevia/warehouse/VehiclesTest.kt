package ru.jalrevia.warehouse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows
import java.io.File
import java.time.LocalDate

class VehiclesTest : AppTest() {
    @Test fun vehicleAddedEditedServicedPhotographedRecordedAndDeleted() {
        open()
        await("УАЗ Патриот")
        add("ГАЗель Тест", "В777ОР49")
        type("Название, госномер или VIN", "В777ОР49")
        gone("УАЗ Патриот")
        click("Изменить")
        compose.onNodeWithText("Название").performTextReplacement("ГАЗель Борт")
        press("Сохранить")
        await("ГАЗель Борт")
        Thread.sleep(1_000) // the saved vehicle is read again in the background before the next change
        click("Регламент ТО")
        shown("Интервал, км").performTextInput("15000")
        shown("Интервал, дней").performTextInput("365")
        press("Сохранить")
        await("ТО каждые 15000 км или 365 дн.")
        click("Фото")
        activity {
            val file = File(it.cacheDir, "car.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
            val shadow = Shadows.shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        await("фото загружено", true)
        click("Добавить запись")
        click("Ремонт")
        type("Пробег, км", "90000")
        type("Описание работ", "Замена ремня")
        type("Стоимость, ₽", "2500")
        press("Добавить")
        await("Замена ремня")
        val pdf = viewStartedBy("Открыть PDF")
        assertEquals("application/pdf", pdf.type)
        noViewerFor("Открыть PDF")
        await("Замена ремня")
        click("Статистика и журнал")
        await("Записей: 1 · ТО: 0 · ремонтов: 1")
        await("Последний пробег: 90000 км")
        click("Журнал по суткам · 30 дней")
        await("${LocalDate.now()}: 1 зап.", true)
        compose.onNode(hasText("Закрыть") and hasAnyAncestor(isDialog())).performClick()
        click("Удалить")
        gone("Замена ремня")
        click("Изменить")
        press("Удалить")
        await("Автомобилей пока нет.")
    }

    @Test fun staleVersionIsRefusedAndFormsStayOpenWithTheirError() {
        open()
        add("Нива Тест", "Е321КХ49")
        click("Изменить")
        // another user changes the vehicle meanwhile: the open form's version is stale
        val api = WarehouseApi()
        val session = runBlocking { (api.login("http://127.0.0.1:8081", "admin", "admin123") as LoginResult.Authenticated).session }
        val stored = runBlocking { api.listVehicles(session) }.first { it.optString("plate_number") == "Е321КХ49" }
        runBlocking { api.saveVehicle(session, stored.getString("id"), JSONObject().put("name", "Нива другая"), WarehouseContracts.version(stored)) }
        compose.onNodeWithText("Название").performTextReplacement("Нива своя")
        press("Сохранить")
        await("Карточку уже изменили", true)
        await("Госномер")
        assertEquals("Нива другая", runBlocking { api.getVehicle(session, stored.getString("id")) }.getString("name"))
        press("Отмена")
        click("Регламент ТО")
        shown("Интервал, км").performTextInput("5000")
        press("Сохранить")
        await("Карточку уже изменили", true)
        await("Интервал, км")
    }

    private fun open() {
        signIn()
        click("Автомобили")
        await("Список автомобилей")
    }

    private fun add(name: String, plate: String) {
        click("Добавить автомобиль")
        shown("Название").performTextInput(name)
        shown("Госномер").performTextInput(plate)
        press("Сохранить")
        await(name)
    }
}
