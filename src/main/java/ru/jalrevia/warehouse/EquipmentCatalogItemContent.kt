package ru.jalrevia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Draws one clickable card per item index, taking the item from items by that index. An index
 * outside items throws.
 */
private class EquipmentCatalogItemContent(
    private val items: List<EquipmentListItem>,
    private val vm: WarehouseViewModel
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Looked up on every call, so a changed item list shows the new item at that index.
        val item = items[index]
        // The click handler is kept across recompositions while the view model and item stay the same
        val onClick = remember(vm, item) { EquipmentCatalogItemClick(vm, item) }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            content = EquipmentCatalogItemCardContent(item)
        )
    }
}
