/*
 * Shows two dashboard counters side by side, the assigned and in-progress counts from
 * state.dashboard. Both cards are disabled while state.busy is true, and each card's callback
 * calls model.search with an empty query and its own status string.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class StaffHomeStatsRow(
    private val state: MasterState,
    private val model: MasterViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        // The cards sit 10dp apart and, each weighted 1f, split the remaining width equally; Top
        // alignment keeps their tops level if their heights differ.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This card passes ASSIGNED as the second search argument, and the next card passes
            // IN_PROGRESS.
            StatCard(
                "Активных",
                state.dashboard.assigned,
                AppIcons.assignment,
                RepairColors.blue,
                RepairColors.blueBackground,
                Modifier.weight(1f),
                !state.busy,
                { model.search("", "ASSIGNED") }
            )
            StatCard(
                "В работе",
                state.dashboard.inProgress,
                Icons.Outlined.Build,
                RepairColors.progress,
                RepairColors.progressBackground,
                Modifier.weight(1f),
                !state.busy,
                { model.search("", "IN_PROGRESS") }
            )
        }
    }
}
