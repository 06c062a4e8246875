/*
 * Renders the submit button of the internal-work form as a lazy-list row. It reads the bike
 * number, master and chosen item ids from the shared form states and sends them to the view model
 * as one InternalWorkBody. It then clears all three states.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import ru.cybetix.master.domain.InternalWorkBody

internal class CreateInternalWorkItem(
    private val state: MasterState,
    private val vm: MasterViewModel,
    private val numberState: MutableState<String>,
    private val ids: List<String>,
    private val masterState: MutableState<String>,
    private val chosenState: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The progress label shows only while the busy operation is "mutation". Other busy
        // operations keep the normal label but still disable the button.
        val text = if (state.busy && state.operation == "mutation") "Записываем…" else "Записать работу"
        // The fields are reset as soon as createInternalWork returns, without waiting for its
        // outcome.
        val onClick = {
            vm.createInternalWork(
                InternalWorkBody(
                    bikeNumber = internalWorkNumber(numberState).trim(),
                    priceItemIds = ids,
                    employeeId = internalWorkMaster(masterState),
                ),
            )
            setInternalWorkNumber(numberState, "")
            setChosen(chosenState, "")
            setMaster(masterState, "")
        }
        // All four conditions must hold. A number made only of spaces counts as blank, which
        // matches the trim applied on submit.
        val enabled = !state.busy &&
            internalWorkNumber(numberState).isNotBlank() &&
            ids.isNotEmpty() &&
            (internalWorkMaster(masterState).isNotBlank())
        PrimaryButton(
            text = text,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().testTag("create-internal"),
            enabled = enabled,
            icon = Icons.Outlined.Check,
        )
    }
}
