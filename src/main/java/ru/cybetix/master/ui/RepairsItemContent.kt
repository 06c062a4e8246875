/*
 * Draws the lazy-list entry at an index by checking the second value of its pair. A Repair becomes
 * a clickable RepairCard, an InternalWorkRow becomes a MaintenanceCard, and any other value draws
 * nothing.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.cybetix.master.domain.InternalWorkRow
import ru.cybetix.master.domain.Repair

internal class RepairsItemContent(
    private val items: List<Pair<String, Any>>,
    private val state: MasterState,
    private val vm: MasterViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        when (val second = item.second) {
            is Repair -> {
                val repair = second
                // The click lambda is remembered per vm and repair and opens that repair's id.
                RepairCard(repair, !state.busy, remember(vm, repair) { { vm.open(repair.id) } })
            }

            is InternalWorkRow -> {
                val maintenance = second
                MaintenanceCard(maintenance)
            }

            else -> Unit
        }
    }
}
