/*
 * Holds fixed pieces of the warehouse screens' UI as composable lambdas, each stored once in a
 * singleton object: field labels, placeholders, icons and button contents, all with Russian text.
 * Screens pass these values into slot parameters that take a composable lambda, instead of writing
 * new lambdas inline. None of the lambdas captures outside state; they use only constants and the
 * current MaterialTheme. Each one is created once when the object initialises, so the same
 * instance is handed over on every recomposition and the receiving composable sees an unchanged
 * parameter. The object has no mutable state and its members need no call order.
 */
package ru.jalrevia.warehouse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Internal, so only code in the same module can reach these shared lambdas.
 */
internal object ComposableSingletonsFullVersionScreensKt {
    /**
     * This icon is used without text beside it, so it carries the content description "Назад"
     * ("Back") for screen readers. Its tint is a fixed white rather than a theme colour, so it
     * does not change between light and dark themes.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Назад", tint = Color.White)
    }

    val quantityLabel: @Composable () -> Unit = {
        Text("Количество")
    }

    val serialNumbersLabel: @Composable () -> Unit = {
        Text("Серийные номера")
    }

    /**
     * This text is duplicated verbatim in inventoryNumbersPlaceholder. The two are separate
     * instances, so editing one leaves the other unchanged.
     */
    val serialNumbersPlaceholder: @Composable () -> Unit = {
        Text("По одному номеру в строке")
    }

    val inventoryNumbersLabel: @Composable () -> Unit = {
        Text("Инвентарные номера")
    }

    val inventoryNumbersPlaceholder: @Composable () -> Unit = {
        Text("По одному номеру в строке")
    }

    /**
     * "Комментарий" ("Comment") is also used by inventoryCommentLabel and deliveryCommentLabel.
     * Renaming one of them touches only the screen that uses it.
     */
    val receiptCommentLabel: @Composable () -> Unit = {
        Text("Комментарий")
    }

    /**
     * The RowScope receiver means this can only be called where a row scope is supplied, such as a
     * Material button's content slot. There the icon, spacer and text are laid out left to right
     * with an 8 dp gap. The icon's description is null because the text already names the action,
     * so accessibility services treat the icon as decorative.
     */
    val acceptReceiptButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.CheckCircle, null)
        Spacer(Modifier.width(8.dp))
        Text("Провести приёмку")
    }

    val senderLabel: @Composable () -> Unit = {
        Text("Отправитель")
    }

    val trackingNumberLabel: @Composable () -> Unit = {
        Text("Трек-номер / накладная")
    }

    val issueReasonLabel: @Composable () -> Unit = {
        Text("Основание выдачи")
    }

    /**
     * The content description "Обновить" ("Refresh") is set because no label accompanies this
     * icon.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Обновить")
    }

    val editButtonContent: @Composable RowScope.() -> Unit = {
        Text("Изменить")
    }

    val deliveredButtonContent: @Composable RowScope.() -> Unit = {
        Text("Доставлено")
    }

    /**
     * The colour is read from the active theme's error colour each time the lambda composes, so it
     * follows theme changes. The confirming button in the dialog,
     * confirmCancelShipmentButtonContent, uses the default colour.
     */
    val cancelShipmentButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отменить отправку", color = MaterialTheme.colorScheme.error)
    }

    val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    val editShipmentCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val editShipmentTitle: @Composable () -> Unit = {
        Text("Изменить отправку")
    }

    /**
     * The expected date format, year-month-day, appears only in the label text. Nothing here
     * parses or checks the entered value.
     */
    val deliveryDateLabel: @Composable () -> Unit = {
        Text("Срок доставки, ГГГГ-ММ-ДД")
    }

    val editShipmentTrackingLabel: @Composable () -> Unit = {
        Text("Трек-номер")
    }

    val editShipmentSenderLabel: @Composable () -> Unit = {
        Text("Отправитель")
    }

    val shipmentReasonLabel: @Composable () -> Unit = {
        Text("Основание отправки")
    }

    val confirmCancelShipmentButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отменить отправку")
    }

    val keepShipmentButtonContent: @Composable RowScope.() -> Unit = {
        Text("Не отменять")
    }

    /**
     * The tint comes from MaterialTheme.colorScheme.error during composition, matching the red
     * styling of the cancel-shipment action.
     */
    val cancelShipmentIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Undo, null, tint = MaterialTheme.colorScheme.error)
    }

    val cancelShipmentTitle: @Composable () -> Unit = {
        Text("Отменить отправку?")
    }

    val cancelReasonLabel: @Composable () -> Unit = {
        Text("Причина отмены")
    }

    val scanItemButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QrCodeScanner, null)
        Spacer(Modifier.width(8.dp))
        Text("Сканировать экземпляр")
    }

    val serialOrInventoryLabel: @Composable () -> Unit = {
        Text("Серийный или INV")
    }

    /**
     * This is a standalone icon, so its description "Добавить" ("Add") is what a screen reader
     * announces.
     */
    val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AddCircle, "Добавить")
    }

    val inventoryCommentLabel: @Composable () -> Unit = {
        Text("Комментарий")
    }

    val conductInventoryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.FactCheck, null)
        Spacer(Modifier.width(8.dp))
        Text("Провести инвентаризацию")
    }

    val workTypeLabel: @Composable () -> Unit = {
        Text("Тип работ")
    }

    val completedWorkLabel: @Composable () -> Unit = {
        Text("Выполненные работы")
    }

    val completedWorkPlaceholder: @Composable () -> Unit = {
        Text("По одному пункту в строке")
    }

    val workResultLabel: @Composable () -> Unit = {
        Text("Результат работ")
    }

    val createDraftButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.NoteAdd, null)
        Spacer(Modifier.width(8.dp))
        Text("Создать черновик")
    }

    val photoCaptionLabel: @Composable () -> Unit = {
        Text("Подпись к фотографии")
    }

    /**
     * This uses a 5 dp gap instead of the 8 dp used elsewhere. galleryButtonContent repeats the
     * same layout, so the two side-by-side buttons match; change both together.
     */
    val cameraButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.CameraAlt, null)
        Spacer(Modifier.width(5.dp))
        Text("Камера")
    }

    val galleryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoLibrary, null)
        Spacer(Modifier.width(5.dp))
        Text("Галерея")
    }

    /**
     * The label only names the DOCX output. Any document generation happens in whatever handles
     * the click, not here.
     */
    val finishReportButtonContent: @Composable RowScope.() -> Unit = {
        Text("Завершить отчёт и создать DOCX")
    }

    val reportIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Description, null)
    }

    val transferIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SwapHoriz, null)
    }

    val writeOffButtonContent: @Composable RowScope.() -> Unit = {
        Text("Списать")
    }

    val writeOffCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * Uses the error tint like cancelShipmentIcon, marking the write-off dialog as destructive.
     */
    val writeOffIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DeleteForever, null, tint = MaterialTheme.colorScheme.error)
    }

    val writeOffTitle: @Composable () -> Unit = {
        Text("Списать оборудование?")
    }

    val writeOffReasonLabel: @Composable () -> Unit = {
        Text("Причина списания")
    }

    val confirmDeliveryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Подтвердить")
    }

    val confirmDeliveryCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val confirmDeliveryTitle: @Composable () -> Unit = {
        Text("Подтверждение доставки")
    }

    val deliveryCommentLabel: @Composable () -> Unit = {
        Text("Комментарий")
    }

    /**
     * A plain text slot shown in place of a list when there is nothing to choose.
     */
    val noValuesText: @Composable () -> Unit = {
        Text("Нет доступных значений")
    }

    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    val equipmentTypeLabel: @Composable () -> Unit = {
        Text("Тип оборудования")
    }

    val searchQueryLabel: @Composable () -> Unit = {
        Text("Название или артикул")
    }

    /**
     * Decorative search icon with no content description, so the accompanying label carries the
     * meaning for accessibility.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }
}
