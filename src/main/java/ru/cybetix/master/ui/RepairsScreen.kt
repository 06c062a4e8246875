/*
 * Shows the repairs list: a search field and a row of filter chips call vm.search with the trimmed
 * query and a filter, and a lazy list is built from state. Repairs and, on the unfiltered list
 * only, internal works are merged into one list of (sort key, row) pairs and sorted by
 * RepairsSortedByKeyDescending. MaintenanceCard renders the internal works. The list holds an
 * error item, a found count and an empty item once a page has loaded, and a load-more item while
 * pages remain. Typed text stays local until a search runs.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import ru.cybetix.master.domain.InternalWorkRow
import ru.cybetix.master.domain.Repair

/** Filters of the repairs list; null shows every repair. */
private val repairFilters = listOf(null to "Все", "ASSIGNED" to "Мои", "TODAY" to "Сегодня", "IN_PROGRESS" to "В работе", "HISTORY" to "История")

/** Repairs list with search by number, filters and paging; staff also see internal works here. */
@Composable
fun RepairsScreen(vm: MasterViewModel, state: MasterState) {
    // The text starts from state.search and survives recreation through rememberSaveable. It is
    // initialised only once, so a later change of state.search does not overwrite what the user is
    // typing.
    val query = rememberSaveable { mutableStateOf(state.search) }
    // Internal works are loaded only for the unfiltered list, so they are shown only there.
    val works = if (state.search.isBlank() && state.filter == null) state.maintenance.map { it.createdAt to it } else emptyList()
    // Each repair is paired with acceptedAt, or an empty string when it has none, and each work
    // with createdAt. The pairs are then sorted on that key by RepairsSortedByKeyDescending.
    val rows: List<Pair<String, Any>> = (state.repairs.map { (it.acceptedAt ?: "") to it } + works).sortedWith(RepairsSortedByKeyDescending())
    // A repair row is keyed by its id, and any other row is cast to InternalWorkRow and keyed
    // "work-" plus its id. This way a repair and a work that share an id still get distinct
    // LazyColumn keys.
    val key: (Any) -> Any = { row -> ((row as Pair<*, *>).second as? Repair)?.id ?: ("work-" + (row.second as InternalWorkRow).id) }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            query.value, { query.value = it }, Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp).testTag("search"),
            label = { Text("Номер заказа или велосипеда") }, singleLine = true,
            trailingIcon = { IconButton({ vm.search(query.value.trim(), state.filter) }, enabled = !state.busy) { Icon(Icons.Outlined.Search, "Найти") } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { vm.search(query.value.trim(), state.filter) }),
        )
        // There is one chip per repairFilters entry, selected when its filter equals state.filter,
        // so a null filter selects "Все". A tap searches with the text now in the field, not only
        // with the last searched text.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            repairFilters.forEach { (filter, label) ->
                FilterChip(state.filter == filter, { vm.search(query.value.trim(), filter) }, { Text(label) }, enabled = !state.busy)
            }
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The error item comes first, so it shows above any results still in state.
            state.error?.let { item { RepairsErrorItem(it, vm).run { Content() } } }
            // While page is 0 nothing has loaded yet, so neither the count nor the empty item is
            // shown.
            if (state.page > 0) item { Text("Найдено: ${state.total}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (state.page > 0 && rows.isEmpty()) item { RepairsEmptyItem(state, query, vm)(this) }
            // Each position is keyed and typed from rows through the helper classes, so items keep
            // their identity when the sort order changes.
            items(rows.size, RepairsItemKey(key, rows), RepairsItemContentType(RepairsNoContentType, rows)) { RepairsItemContent(rows, state, vm)(this, it) }
            // Load-more stays at the end only while page is below pages.
            if (state.page < state.pages) item { LoadMoreItem(vm, state)(this) }
        }
    }
}

/** An internal work (wash, paint…) in the repairs list; it has no detail screen. */
@Composable
fun MaintenanceCard(work: InternalWorkRow) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Внутренняя работа · ${work.bikeNumber}", style = MaterialTheme.typography.titleSmall)
            Text(work.name, style = MaterialTheme.typography.titleMedium)
            Text("${quantity(work.quantity)} шт. · ${quantity(work.totalPrice)} ₽", style = MaterialTheme.typography.bodyMedium)
            // listOfNotNull drops a missing master name, so the line then starts with the time and
            // has no leading separator.
            Text(listOfNotNull(work.master?.fullName, formatInstant(work.createdAt)).joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
