package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.cybetix.master.domain.StockItem

/**
 * Body of the catalog picker dialog; parts switches between stock items and price-list entries,
 * and all editable state is hoisted into the passed MutableStates.
 */
private class CatalogDialogContent(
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
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it.take(160); selected.value = null },
                label = CatalogDialogLabel(parts),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                trailingIcon = CatalogDialogTrailingIcon(selected, vm, query, parts, state),
                keyboardActions = KeyboardActions(onSearch = { selected.value = null; vm.catalog(query.value, parts) })
            )

            if (state.catalogError != null) ErrorState(state.catalogError, { vm.catalog(query.value, parts) }, true)

            if (state.operation == "catalog") LinearProgressIndicator(Modifier.fillMaxWidth())

            LazyColumn(modifier = Modifier.heightIn(max = 250.dp)) {
                // Rows are keyed by id, so a reload keeps each row's state with its item rather
                // than its position.
                if (parts) items(
                    items = state.stock,
                    key = { it.id }
                ) { item -> CatalogStockRow(item, state, selected) }
                else items(
                    items = state.prices,
                    key = { it.id }
                ) { item -> CatalogPriceRow(item, state, selected) }

                // The empty hint shows only once loading has finished without error, so it never
                // flashes during a fetch or sits next to the error block.
                if (!state.busy && state.catalogError == null && (if (parts) state.stock else state.prices).isEmpty()) item { CatalogEmptyState() }
            }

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
            // Billing choice is offered only when staffPicks is set; the two chips act as a single
            // choice between the strings INCLUDED and SEPARATE.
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
