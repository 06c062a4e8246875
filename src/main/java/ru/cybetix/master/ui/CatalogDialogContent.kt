/*
 * Renders a dialog body for picking either a stock part or a priced work (chosen by parts) and
 * entering an amount for it. The caller owns all editable state: query, selected id, count and
 * billing arrive as MutableState objects, while validAmount, enoughStock and stock arrive as
 * precomputed values. Editing the query clears the selection, and a search from the keyboard or
 * the icon calls vm.catalog with the current query and mode. The list shows state.stock or
 * state.prices. It also shows an error with retry, a progress bar while state.operation is
 * "catalog", and an empty message. Billing chips appear only when staffPicks is true.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.cybetix.master.domain.StockItem

/**
 * Holds no state of its own; every recomposition reads the values passed in, so the caller must
 * rebuild it when state, validAmount or enoughStock change.
 */
internal class CatalogDialogContent(
    private val selected: MutableState<String?>,
    private val vm: MasterViewModel,
    private val query: MutableState<String>,
    private val parts: Boolean,
    private val state: MasterState,
    private val validAmount: Boolean,
    private val enoughStock: Boolean,
    private val count: MutableState<String>,
    private val staffPicks: Boolean,
    private val stock: StockItem?,
    private val billing: MutableState<String>
) {

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) { 
            // Input is capped at 160 characters, and each edit drops the selection because the
            // chosen id may not appear in the next search's results.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it.take(160); selected.value = null },
                label = CatalogDialogLabel(parts),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                trailingIcon = CatalogDialogTrailingIcon(selected, vm, query, parts, state),
                keyboardActions = KeyboardActions(onSearch = { selected.value = null; vm.catalog(query.value, parts) })
            )

            // Retry repeats the search with the current query and the same mode, not the query
            // that failed.
            if (state.catalogError != null) ErrorState(state.catalogError, { vm.catalog(query.value, parts) }, true)

            if (state.operation == "catalog") LinearProgressIndicator(Modifier.fillMaxWidth())

            // The height cap is required because a LazyColumn inside a vertically scrolling Column
            // would otherwise get an unbounded height, which Compose rejects at runtime.
            LazyColumn(modifier = Modifier.heightIn(max = 250.dp)) {
                // Rows are keyed by item id, the same value stored in selected, so the highlighted
                // radio follows its item when the list changes.
                if (parts) items(
                    items = state.stock,
                    key = { it.id }
                ) { item -> CatalogStockRow(item, state, selected) }
                else items(
                    count = state.prices.size,
                    key = { state.prices[it].id },
                    itemContent = CatalogItemRow(state.prices, state, selected)
                )

                // The empty message is suppressed while busy or on error, so a search in progress
                // or a failed one never shows it.
                if (!state.busy && state.catalogError == null && (if (parts) state.stock else state.prices).isEmpty()) item { CatalogEmptyState() }
            }

            // The amount is capped at 8 characters; its validity comes from validAmount, not from
            // parsing here.
            OutlinedTextField(
                value = count.value,
                onValueChange = { count.value = it.take(8) },
                label = CatalogAmountLabel(parts, stock),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                // A picked item also needs enough stock for the entered amount
                isError = !validAmount || selected.value != null && !enoughStock,
                enabled = !state.busy,
                supportingText = CatalogCountSupport(validAmount, enoughStock, selected)
            )
            // Both chips compare the same state, so at most one is selected. If billing holds any
            // other value, neither is selected.
            if (staffPicks) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(
                    selected = billing.value == "INCLUDED",
                    onClick = { billing.value = "INCLUDED" },
                    label = { IncludedChipLabel() }
                )
                FilterChip(
                    selected = billing.value == "SEPARATE",
                    onClick = { billing.value = "SEPARATE" },
                    label = { SeparateChipLabel() }
                )
            }
        }
    }
}

private fun CatalogDialogLabel(parts: Boolean): @Composable () -> Unit = {
    Text(if (parts) "Поиск запчасти" else "Поиск работы")
}

/** The search icon runs the same search as the keyboard's search action. */
private fun CatalogDialogTrailingIcon(
    selected: MutableState<String?>,
    vm: MasterViewModel,
    query: MutableState<String>,
    parts: Boolean,
    state: MasterState,
): @Composable () -> Unit = {
    IconButton(onClick = { selected.value = null; vm.catalog(query.value, parts) }, enabled = !state.busy) {
        Icon(Icons.Outlined.Search, contentDescription = "Найти")
    }
}

/** Row of the stock list: a radio button with the item's name and the amount left; a tap selects the item. */
@Composable
private fun CatalogStockRow(item: StockItem, state: MasterState, selected: MutableState<String?>) {
    // Tapping anywhere on the row selects it, but only while the view model is not busy.
    Row(
        Modifier.fillMaxWidth()
            .clickable(!state.busy) { selected.value = item.id }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio sets the same id as the row click, so either target selects the item.
        RadioButton(
            selected = selected.value == item.id,
            onClick = { selected.value = item.id },
            enabled = !state.busy,
        )
        Column {
            Text(item.name, style = MaterialTheme.typography.bodyMedium)
            Text(
                "На складе: " + quantity(item.quantity) + " " + item.unit,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun CatalogEmptyState() {
    Text("Ничего не найдено", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A part's amount is counted in its stock unit. */
private fun CatalogAmountLabel(parts: Boolean, stock: StockItem?): @Composable () -> Unit = {
    Text(if (parts && stock != null) "Количество, " + stock.unit else "Количество")
}

/** Explains an error of the amount field; no text while the amount is fine. */
private fun CatalogCountSupport(
    validAmount: Boolean,
    enoughStock: Boolean,
    selected: MutableState<String?>,
): (@Composable () -> Unit)? = when {
    // The amount check comes first. With amount 0 and too little stock, only the amount message
    // shows.
    !validAmount -> { { Text("Введите количество больше нуля") } }
    // The stock message matches the isError rule and needs a selected item, so an unselected list
    // with any amount shows no stock error.
    selected.value != null && !enoughStock -> { { Text("Столько нет на складе") } }
    else -> null
}

@Composable
private fun IncludedChipLabel() {
    Text("Учесть в прайсе")
}

/**
 * The label for the SEPARATE billing choice, which pairs with the INCLUDED chip above.
 */
@Composable
private fun SeparateChipLabel() {
    Text("Оплатить отдельно")
}
