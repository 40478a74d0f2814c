/*
 * Holds ready-made composable lambdas for buttons, text-field labels, icons, bottom-sheet handles
 * and a test-environment banner, each showing fixed Russian text or a Material icon. Lambdas with
 * a RowScope receiver fit Material3 Button-style content slots, which lay children out in a Row.
 * Plain lambdas fit label, icon and title slots. Because each value lives in an object, it is
 * built once and the same instance is handed out on every read. The lambdas hold no state and take
 * no parameters.
 */
package ru.jalrevia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletons {
  /**
   * Groups the slot lambdas under one nested object, so callers read them as
   * ComposableSingletons.MainActivityKt.name.
   */
  object MainActivityKt {
    /**
     * The RowScope receiver lets this lambda be passed directly as a button's content, where its
     * children are placed in a row.
     */
    internal val setUpLoginProtectionButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Настроить защиту входа") }

    internal val backToLoginButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Вернуться к входу") }

    /**
     * There is no receiver here, which matches the shape of a text field's label slot rather than
     * a button's content.
     */
    internal val usernameLabel: @Composable () -> Unit =  { Text(text = "Пользователь") }

    internal val passwordLabel: @Composable () -> Unit =  { Text(text = "Пароль")
      }

    /**
     * Its contentDescription gives screen readers a label ("Synchronize"). The fixed white tint
     * assumes a dark or colored bar behind it.
     */
    internal val syncIcon: @Composable () -> Unit =  { Icon(imageVector = Icons.Default.Refresh, contentDescription = "Синхронизировать", tint = Color.White)
      }

    internal val fullWebsiteButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Полный склад — все разделы") }

    /**
     * The icon's description is null because the text beside it already names the action. The
     * 10.dp spacer keeps the icon and the text apart inside the button's row.
     */
    internal val scanQrButtonContent: @Composable RowScope.() -> Unit =  { Icon(imageVector = Icons.Default.QrCodeScanner, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        Text(text = "Сканировать QR") }

    internal val searchLabel: @Composable () -> Unit =  { Text(text = "Серийный номер, INV, UUID или QR") }

    internal val findEquipmentButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Найти оборудование") }

    internal val backIcon: @Composable () -> Unit =  { Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Назад", tint = Color.White)
      }

    internal val refreshCardButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Обновить карточку") }

    /**
     * The outline color is read from MaterialTheme each time this is composed, so the handle
     * follows the active color scheme.
     */
    internal val photoSheetDragHandle: @Composable () -> Unit =  { BottomSheetDefaults.DragHandle(color = MaterialTheme.colorScheme.outline) }

    /**
     * The same "Cancel" text also appears in serialCancelButtonContent and
     * moveCancelButtonContent. These are three separate instances, so changing one does not change
     * the others.
     */
    internal val photoSheetCancelButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Отмена") }

    internal val closePhotoButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Закрыть") }

    internal val photoTitle: @Composable () -> Unit =  { Text(text = "Фотография оборудования") }

    /**
     * Composes nothing. It suits a slot that takes a non-null composable when nothing should be
     * shown.
     */
    internal val emptyContent: @Composable () -> Unit =  { }

    internal val profileIcon: @Composable () -> Unit =  { Box(contentAlignment = Alignment.Center) {
          Icon(imageVector = Icons.Default.Person, contentDescription = "Профиль", tint = Color.White)
        }
      }

    /**
     * Shows a test-environment warning: an icon, then a bold title and an explanation stacked in a
     * column. The explanation tells the user to switch to the production server in the profile for
     * current data.
     */
    internal val testEnvironmentBannerContent: @Composable () -> Unit =   {
        Row(
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
            // The null description leaves the warning meaning to the title text that follows.
            Icon(
                imageVector = Icons.Filled.WarningAmber,
                contentDescription = null,
                modifier = Modifier.size(22.dp)
            )
            Spacer(Modifier.width(10.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // FontWeight.Black overrides the weight from the labelMedium style, so the title
                // stands out above the bodySmall text.
                Text(
                    text = "ТЕСТОВЫЙ КОНТУР",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Black
                )

                Text(
                    text = "Здесь можно безопасно проверять изменения. Для работы с актуальными данными переключитесь на рабочий сервер в профиле.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
      }

    internal val profileSheetDragHandle: @Composable () -> Unit =  { BottomSheetDefaults.DragHandle(color = MaterialTheme.colorScheme.outline) }

    /**
     * Tinted with onSecondaryContainer, so it assumes it is drawn on a secondaryContainer
     * background. Unlike profileIcon, it is not announced by screen readers.
     */
    internal val profileAvatar: @Composable () -> Unit =  { Box(contentAlignment = Alignment.Center) {
          Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSecondaryContainer
          )
        }
      }

    /**
     * This uses an 8.dp gap, narrower than the 10.dp used by the scan-QR button.
     */
    internal val logoutButtonContent: @Composable RowScope.() -> Unit =  { Icon(imageVector = Icons.Default.Logout, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "Выйти") }

    internal val downloadUpdateButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Скачать и обновить") }

    internal val saveSerialButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Сохранить") }

    internal val serialCancelButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Отмена") }

    internal val serialNumberLabel: @Composable () -> Unit =  { Text(text = "Серийный номер") }

    internal val backButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Вернуться") }

    internal val moveButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Переместить") }

    internal val moveCancelButtonContent: @Composable RowScope.() -> Unit =  { Text(text = "Отмена") }

    internal val moveTitle: @Composable () -> Unit =  { Text(text = "Перемещение") }

    internal val moveReasonLabel: @Composable () -> Unit =  { Text(text = "Причина") }
  }
}
