package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.cybetix.master.domain.Repair

class DashboardRepairItem(
    private val items: List<Repair>,
    private val state: MasterState,
    private val model: MasterViewModel
) {
    /**
     * Index must be valid for items.
     */
    @Composable fun LazyItemScope.Content(index: Int) {
        val repair = items[index]
        // Remembered per model and repair, so the click handler is rebuilt only when either
        // changes.
        RepairCard(repair, !state.busy, remember(model, repair) { DashboardRepairClick(model, repair) })
    }
}
