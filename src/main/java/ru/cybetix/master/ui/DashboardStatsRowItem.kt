/*
 * Lays out three stat cards in one row, showing the dashboard's assigned, in-progress and
 * completed counts. Clicking a card runs a search with an empty query and that card's status
 * filter.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DashboardStatsRowItem(
    private val state: MasterState,
    private val model: MasterViewModel
) {
    @Composable fun LazyItemScope.Content() {
        // The 10 dp gaps are fixed, and the card weights split the width that remains.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Every card gets Modifier.weight(1f), so the three cards have equal widths, and each
            // card also receives !state.busy.
            StatCard("Назначено", state.dashboard.assigned, AppIcons.assignment, RepairColors.blue, RepairColors.blueBackground, Modifier.weight(1f), !state.busy) { model.search("", "ASSIGNED") }
            StatCard("В работе", state.dashboard.inProgress, Icons.Outlined.Build, RepairColors.progress, RepairColors.progressBackground, Modifier.weight(1f), !state.busy) { model.search("", "IN_PROGRESS") }
            // The completed card searches with the HISTORY filter, not with a completed status
            // value.
            StatCard("Готово", state.dashboard.completed, Icons.Outlined.Check, RepairColors.green, RepairColors.greenBackground, Modifier.weight(1f), !state.busy) { model.search("", "HISTORY") }
        }
    }
}
