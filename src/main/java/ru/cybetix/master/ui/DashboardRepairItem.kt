/*
 * Draws dashboard repair rows: a highlighted card for the repair in work, or a hint when there is
 * none, plus a class that draws one card per list entry. The top card opens its repair through the
 * view model by id. The class keeps the list, state and view model, so a row needs only its index.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import ru.cybetix.master.domain.Repair

/**
 * With a null working repair, a plain outlined surface with no click handler is shown instead.
 */
@Composable
internal fun LazyItemScope.DashboardRepairItem(working: Repair?, vm: MasterViewModel, state: MasterState) {
    if (working != null) Surface(onClick = { vm.open(working.id) }, modifier = Modifier.fillMaxWidth().testTag("current-repair"), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.primaryContainer) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("СЕЙЧАС В РАБОТЕ", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
            Text("Заказ №${working.repairNumber} · ${equipment(working)}", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onPrimaryContainer)
            // A blank or whitespace-only description falls back to a fixed placeholder, and long
            // text is cut to two lines.
            Text(working.issueDescription.ifBlank { "Неисправность не описана" }, maxLines = 2, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onPrimaryContainer)
            Text("Открыть →", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        }
    } else Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        // Off shift, the hint asks the user to start a shift; on shift, it points to free repairs
        // and QR scanning.
        Text(
            if (state.shift.isOnShift)
                "Нет ремонта в работе. Возьмите свободный ремонт ниже или отсканируйте QR-код на наклейке."
            else
                "Начните смену, чтобы брать ремонты.",
            Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

class DashboardRepairItem(
    private val items: List<Repair>,
    private val state: MasterState,
    private val model: MasterViewModel
) {
    /**
     * Index must lie within items, or items[index] throws; the card is enabled only while
     * state.busy is false.
     */
    @Composable fun LazyItemScope.Content(index: Int) {
        val repair = items[index]
        // Keyed on model and repair, the same OpenRepairAction is kept across recompositions until
        // either one changes.
        RepairCard(repair, !state.busy, remember(model, repair) { OpenRepairAction(model, repair) })
    }
}
