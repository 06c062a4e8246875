/*
 * Shows three filter chips for picking a repair specialization; clicking one writes its code into
 * the caller's MutableState, the chip matching that value appears selected, and all chips are
 * disabled while the state is busy.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.NewRepairSpecializationRow(
    specialization: MutableState<String>,
    state: MasterState
) {
    Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
        // Only the code is stored, so a value outside these three codes leaves no chip selected.
        listOf("UNIVERSAL" to "Любой мастер", "ELECTRICIAN" to "Электрик", "MECHANIC" to "Механик").forEach { (specializationName, specializationTitle) ->
            FilterChip(
                selected = specialization.value == specializationName,
                onClick = { specialization.value = specializationName },
                { NewRepairChipLabel(specializationTitle) },
                enabled = !state.busy
            )
        }
    }
}

@Composable
private fun NewRepairChipLabel(title: String) {
    Text(title)
}
