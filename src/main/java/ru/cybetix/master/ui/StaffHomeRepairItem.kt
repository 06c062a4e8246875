/*
 * Renders the repair at a given index as a RepairCard, which is disabled while state.busy is true.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.cybetix.master.domain.Repair

internal class StaffHomeRepairItem(
    private val items: List<Repair>,
    private val state: MasterState,
    private val model: MasterViewModel
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val repair = items[index]
        // Keyed on model and repair, remember keeps one OpenRepairAction until either changes.
        RepairCard(repair, !state.busy, remember(model, repair) { OpenRepairAction(model, repair) })
    }
}
