/*
 * Holds fixed pieces of the equipment catalog screen's UI as composable lambdas stored in vals, so
 * each lambda is built once when the object is first used rather than on every recomposition. The
 * screen passes them as slot content: toolbar icons, a dropdown label, search field placeholder
 * and icons, lazy list item bodies and the empty-search card content. None of them takes
 * parameters or reads state, and all visible text is fixed Russian strings.
 */
package ru.jalrevia.warehouse

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the equipment catalog screen. */
internal object ComposableSingletonsEquipmentCatalogScreenKt {
    /**
     * The tint is always white, whatever the current theme's colors are.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Назад", tint = Color.White)
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Обновить", tint = Color.White)
    }

    internal val allWarehousesLabel: @Composable () -> Unit = {
        Text("Все склады")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Название, артикул, серийный или INV")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val searchLeadingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Очистить")
    }

    /**
     * 18.dp shrinks the icon from Material3's default 24.dp icon size.
     */
    internal val inventoryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Inventory2, null, Modifier.size(18.dp))
    }

    internal val tagIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Tag, null, Modifier.size(18.dp))
    }

    /**
     * This icon is 17.dp, slightly smaller than the 18.dp inventory and tag icons, and it carries
     * a description instead of null.
     */
    internal val clearModelFilterIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Показать все модели", Modifier.size(17.dp))
    }

    /**
     * The body is identical to otherEmptyCatalogItem, and the LazyItemScope receiver lets it be
     * passed straight as lazy list item content.
     */
    internal val emptyCatalogItem: @Composable LazyItemScope.() -> Unit = {
        EmptyCatalogMessage()
    }

    internal val otherEmptyCatalogItem: @Composable LazyItemScope.() -> Unit = {
        EmptyCatalogMessage()
    }

    /**
     * The lambda lays out its own centered, padded Column, so the receiving ColumnScope's
     * alignment does not govern the content inside it.
     */
    internal val emptySearchCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Default.SearchOff,
                null,
                Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.outline
            )
            // The 8.dp gap separates the 36.dp icon from the bold heading below it.
            Spacer(Modifier.height(8.dp))
            Text("Оборудование не найдено", fontWeight = FontWeight.Bold)
            // onSurfaceVariant and bodySmall make this hint read as secondary to the heading.
            Text(
                "Измените склад или строку поиска",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
