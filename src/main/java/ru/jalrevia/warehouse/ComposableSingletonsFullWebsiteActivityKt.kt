/*
 * Holds reusable Compose content for a web page screen: three white toolbar icons (back, print,
 * reload), a set of button labels and one title. Each is stored once as a val, so every caller
 * shares the same lambda instance.
 */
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
 * The object is internal, so only this module can use it. Its lambdas are created once when the
 * object initializes and are then reused, so passing them to a composable allocates nothing new on
 * each recomposition.
 */
internal object ComposableSingletonsFullWebsiteActivityKt {
    /**
     * The tint is always white, whatever the theme. Accessibility services read the Russian
     * contentDescription aloud.
     */
    val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад в приложении",
            tint = Color.White
        )
    }

    val printIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Print,
            contentDescription = "Печать страницы",
            tint = Color.White
        )
    }

    val reloadIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Обновить страницу",
            tint = Color.White
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so each label can be
     * passed straight in as button content.
     */
    val retryButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Повторить")
    }

    val hideButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Скрыть")
    }

    val confirmButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Подтвердить")
    }

    val cancelButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Отмена")
    }

    val openButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Открыть")
    }

    val saveToDownloadsButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Сохранить в Загрузки")
    }

    val shareButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Поделиться")
    }

    val closeButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Закрыть")
    }

    /**
     * This uses a plain () -> Unit rather than RowScope, so it fits non-row slots such as a dialog
     * title.
     */
    val documentReadyTitle: @Composable () -> Unit = @Composable {
        Text("Документ готов")
    }
}
