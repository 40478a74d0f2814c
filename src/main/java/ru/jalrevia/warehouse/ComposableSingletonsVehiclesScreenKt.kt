/*
 * Holds fixed Compose lambdas for the vehicle screen's search label, refresh icon, button contents
 * and a dialog title. Each is stored once in an object, so every caller gets the same lambda
 * instance on each recomposition. None takes parameters or reads state; the only theme-dependent
 * values are the error color and WarehouseSpacing.control.
 */
package ru.jalrevia.warehouse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The members stay internal because other files in the module read them directly.
 */
@Suppress("MemberVisibilityCanBePrivate")
internal object ComposableSingletonsVehiclesScreenKt {
  /**
   * Has no receiver, unlike the RowScope button contents below, so it fits a plain composable slot
   * such as a field label.
   */
  internal val searchLabel: @Composable () -> Unit = {
    Text("Название, госномер или VIN")
  }

  internal val refreshIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Refresh,
      contentDescription = "Обновить",
    )
  }

  /**
   * The RowScope receiver lets this be passed as a button's content slot. The icon's description
   * is null because the text beside it already names the action. The gap is a fixed 8.dp here,
   * while the statistics and journal buttons use WarehouseSpacing.control.
   */
  internal val addVehicleButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Add,
      contentDescription = null,
    )
    Spacer(Modifier.width(8.dp))
    Text("Добавить автомобиль")
  }

  internal val photosButtonContent: @Composable RowScope.() -> Unit = {
    Text("Фото")
  }

  internal val maintenanceScheduleButtonContent: @Composable RowScope.() -> Unit = {
    Text("Регламент ТО")
  }

  internal val addRecordButtonContent: @Composable RowScope.() -> Unit = {
    Text("Добавить запись")
  }

  internal val editButtonContent: @Composable RowScope.() -> Unit = {
    Text("Изменить")
  }

  internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
  }

  internal val statisticsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.QueryStats,
      contentDescription = null,
    )
    Spacer(Modifier.width(WarehouseSpacing.control))
    Text("Статистика и журнал")
  }

  internal val openPdfButtonContent: @Composable RowScope.() -> Unit = {
    Text("Открыть PDF")
  }

  /**
   * The theme's error color marks a destructive action, and the text follows a theme change
   * because it is read at composition time.
   */
  internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "Удалить",
      color = MaterialTheme.colorScheme.error,
    )
  }

  internal val closeStatisticsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
  }

  internal val dailyJournalButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.CalendarMonth,
      contentDescription = null,
    )
    Spacer(Modifier.width(WarehouseSpacing.control))
    Text("Журнал по суткам · 30 дней")
  }

  /**
   * These are separate vals with the same text as saveButtonContent, so editing one label does not
   * change the others.
   */
  internal val saveEditButtonContent: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
  }

  internal val deleteEditButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "Удалить",
      color = MaterialTheme.colorScheme.error,
    )
  }

  internal val cancelEditButtonContent: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val saveButtonContent: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
  }

  internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val addButtonContent: @Composable RowScope.() -> Unit = {
    Text("Добавить")
  }

  internal val cancelAddButtonContent: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  /**
   * Has no receiver, so it can fill a dialog's title slot rather than a button row.
   */
  internal val newRecordDialogTitle: @Composable () -> Unit = {
    Text("Новая запись ТО / ремонта")
  }
}
