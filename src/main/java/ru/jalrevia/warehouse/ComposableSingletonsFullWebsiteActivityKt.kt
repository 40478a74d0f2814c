package ru.jalrevia.warehouse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each lambda is held once in this object, so every recomposition reuses the same instance instead
 * of allocating a new one; callers pass these as fixed icon and label slots.
 */
internal object ComposableSingletonsFullWebsiteActivityKt {

    //region Lambda-1
    val lambda46579871: @Composable () -> Unit = @Composable {
        // The contentDescription strings are what accessibility services read aloud, so changing
        // them changes spoken output, not just visible text.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад в приложении",
            tint = Color.White
        )
    }
    //endregion

    //region Lambda-2
    val lambda2083679096: @Composable () -> Unit = @Composable {
        // The white tint assumes a dark bar behind these icons; on a light background they would
        // be invisible.
        Icon(
            imageVector = Icons.Default.Print,
            contentDescription = "Печать страницы",
            tint = Color.White
        )
    }
    //endregion

    //region Lambda-3
    val lambda1030642329: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Обновить страницу",
            tint = Color.White
        )
    }
    //endregion

    //region Lambda-4
    val lambda868170575: @Composable (RowScope.() -> Unit) = @Composable {
        // The RowScope receiver matches the content slot of Material3 buttons, so these labels fit
        // only where a RowScope lambda is expected.
        Text("Повторить")
    }
    //endregion

    //region Lambda-5
    val lambda22028536: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Скрыть")
    }
    //endregion

    //region Lambda-6
    val lambda1613187297: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Подтвердить")
    }
    //endregion

    //region Lambda-7
    val lambda927419679: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Отмена")
    }
    //endregion

    //region Lambda-8
    val lambda1582774480: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Открыть")
    }
    //endregion

    //region Lambda-9
    val lambda401015545: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Сохранить в Загрузки")
    }
    //endregion

    //region Lambda-10
    val lambda515969522: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Поделиться")
    }
    //endregion

    //region Lambda-11
    val lambda1697728457: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Закрыть")
    }
    //endregion

    //region Lambda-12
    val lambda1757654945: @Composable () -> Unit = @Composable {
        // This lambda has no RowScope receiver, so it suits slots typed as a plain composable,
        // such as a dialog title.
        Text("Документ готов")
    }
    //endregion

}
