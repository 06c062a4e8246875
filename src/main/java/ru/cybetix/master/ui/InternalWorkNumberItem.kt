/*
 * Lazy-list row holding the bike number field of the internal-work form. It reads and writes
 * numberState through the same accessors that the submit button uses, and it is disabled while
 * state is busy.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class InternalWorkNumberItem(
    private val state: MasterState,
    private val numberState: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        OutlinedTextField(
            value = internalWorkNumber(numberState),
            onValueChange = { setInternalWorkNumber(numberState, it.take(80)) },
            modifier = Modifier.fillMaxWidth().testTag("internal-bike"),
            enabled = !state.busy,
            label = { Text("Номер внутреннего велосипеда") },
            singleLine = true,
        )
    }
}
