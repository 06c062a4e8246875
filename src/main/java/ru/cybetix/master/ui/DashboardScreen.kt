package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.cybetix.master.domain.Repair

/** Master's home: shift, earnings, counters, the repair in work, the free queue and own repairs. */
@Composable
fun DashboardScreen(vm: MasterViewModel, state: MasterState) {
    val repairs = state.homeRepairs.sortedWith(DashboardRepairOrder<Repair>())
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { DashboardHeader(state) }
        state.error?.let { item { ErrorItem(it, vm) } }
        item { ShiftCardItem(vm, state) }
        state.earnings?.let { item { EarningsItem(it) } }
        item { DashboardStatsRowItem(state, vm).run { Content() } }
        item { DashboardScanItem(vm, state) }
        item { DashboardRepairItem(repairs.firstOrNull { it.status == "IN_PROGRESS" }, vm, state) }
        item { DashboardQueueItem(vm, state).run { Content() } }
        item { DashboardHeaderItem(vm).run { Content() } }
        if (state.overviewLoaded && repairs.isEmpty()) item { EmptyOrdersItem(vm) }
        items(repairs.size, DashboardItemsKey(repairKey, repairs), DashboardItemsContentType(DashboardItemsNoContentType, repairs)) {
            DashboardRepairItem(repairs, state, vm).run { Content(it) }
        }
        state.updatedAt?.let { item { UpdatedAtItem(it) } }
    }
}
