package ru.jalrevia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Draws one clickable card per group index, taking the group from items by that index. The three
 * states are passed through to the click handler only. An index outside items throws.
 */
private class EquipmentCatalogGroupContent(
    private val items: List<EquipmentStockGroup>,
    private val viewState: MutableState<String>,
    private val modelIdState: MutableState<String>,
    private val queryState: MutableState<String>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Looked up on every call, so a changed item list shows the new group at that index.
        val group = items[index]
        // The click handler is kept across recompositions while the group stays the same
        val onClick = remember(group) {
            EquipmentCatalogGroupClick(group, viewState, modelIdState, queryState)
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            content = EquipmentCatalogGroupCardContent(group)
        )
    }
}
