/*
 * Binds the bike-model text field of the new-repair form to a MutableState owned by the caller,
 * and locks the field while state.busy is true.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.NewRepairModelField(state: MasterState, model: MutableState<String>): Unit {
    OutlinedTextField(
        value = model.value,
        onValueChange = { model.value = it.take(160) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy,
        label = { RepairModelLabel() },
        singleLine = true,
    )
}

@Composable
private fun RepairModelLabel() {
    Text("Модель велосипеда")
}
