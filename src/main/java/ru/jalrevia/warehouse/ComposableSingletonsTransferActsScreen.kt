/*
 * Holds fixed Compose content (labels, icons and button bodies) as top-level lambda values. None
 * of them takes parameters or captures state, so each lambda is built once and the same instance
 * can be handed to composable slots on every recomposition. The RowScope values match the content
 * slot of Material buttons, and the plain ones fit label, placeholder and icon slots.
 */
package ru.jalrevia.warehouse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static composable contents shared by the transfer acts screen.

internal val testServerSwitchLabel: @Composable () -> Unit =
    { Text("Переключиться на тестовый сервер") }

/**
 * The null content description marks the icon as decorative, so accessibility services skip it.
 */
internal val testServerSwitchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Science, null)
}

internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Номер, организация или получатель")
}

/**
 * Unlike the science icon, this one carries a description, so screen readers announce it.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, "Найти")
}

/**
 * The 8 dp Spacer keeps the icon and text apart inside the button's row.
 */
internal val newActButtonContent: @Composable RowScope.() -> Unit =
    {
    Icon(Icons.Default.NoteAdd, null)
    Spacer(Modifier.width(8.dp))
    Text("Новый акт")
}

internal val saveButtonContent: @Composable RowScope.() -> Unit =
    { Text("Сохранить") }

internal val conductButtonContent: @Composable RowScope.() -> Unit =
    { Text("Провести") }

internal val docxButtonContent: @Composable RowScope.() -> Unit =
    { Text("DOCX") }

/**
 * The error colour is read when the lambda composes, so it follows whichever MaterialTheme
 * encloses the button.
 */
internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Text("Удалить", color = MaterialTheme.colorScheme.error)
}

internal val previewButtonContent: @Composable RowScope.() -> Unit = {
    Text("Предпросмотр")
}

internal val closeButtonContent: @Composable RowScope.() -> Unit =
    { Text("Закрыть") }

internal val conductedLabel: @Composable () -> Unit =
    { Text("Проведён") }

internal val equipmentSearchLabel: @Composable () -> Unit = {
    Text("Поиск оборудования")
}

internal val transferLabel: @Composable () -> Unit =
    { Text("Перемещение") }

internal val writeOffLabel: @Composable () -> Unit =
    { Text("Списание") }
