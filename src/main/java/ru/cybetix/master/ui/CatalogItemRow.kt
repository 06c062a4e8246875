/*
 * Returns the content lambda that a lazy list calls with each row index. Both the whole row and
 * its radio button write the item's id into the shared selected holder, so at most one row shows
 * as chosen when ids are unique. Both stop responding while state.busy is true.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.cybetix.master.domain.PriceItem

/** Row of the catalog list: a radio button with the item's name and customer price; a tap selects the item. */
internal fun CatalogItemRow(
    items: List<PriceItem>,
    state: MasterState,
    selected: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit {
    // Reading selected.value inside this composable lambda subscribes the row, so changing the
    // selection recomposes the visible rows.
    return {
        // The index must stay within items; the list's item count has to match items.size, or this
        // throws.
        val item = items[it]
        // The click target spans the full width, so tapping the name or price text also selects
        // the item.
        Row(
            Modifier.fillMaxWidth()
                .clickable(!state.busy) { selected.value = item.id }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection is decided by id equality, so two items sharing an id would both appear
            // selected.
            RadioButton(
                selected = selected.value == item.id,
                onClick = { selected.value = item.id },
                enabled = !state.busy,
            )
            Column {
                Text(item.name, style = MaterialTheme.typography.bodyMedium)
                // The price line is the string returned by quantity for the customer price,
                // followed by a space and the ruble sign.
                Text(
                    quantity(item.customerPrice) + " ₽",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
