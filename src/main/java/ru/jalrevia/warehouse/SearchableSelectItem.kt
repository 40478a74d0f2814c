package ru.jalrevia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun <T> LazyItemScope.SearchableSelectItem(
    items: List<T>,
    select: (T) -> Unit,
    openState: MutableState<Boolean>,
    title: (T) -> String,
    selected: T?,
    index: Int
) {
    // index must be within items; an index past the end throws.
    val item = items[index]
    // Keyed on select and item, so the lambda is rebuilt only when either changes; openState is
    // captured from the first composition.
    val onClick = remember(select, item) {
        {
            // The selection runs before the list closes, so the caller sees the new value first.
            select(item)
            openState.value = false
        }
    }
    ListItem(
        headlineContent = {
            Text(title(item), fontWeight = if (item == selected) FontWeight.Bold else FontWeight.Normal)
        },
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = {
            Icon(
                if (item == selected) Icons.Default.CheckCircle else Icons.Default.Inventory2,
                contentDescription = null
            )
        }
    )
    HorizontalDivider()
}
