package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import ru.cybetix.master.domain.CreateRepairBody

/**
 * Submits the new repair and, once it is created, clears the per-repair fields; the button is
 * enabled only when not busy and the form is valid.
 */
@Composable
fun LazyItemScope.NewRepairSubmitButton(
    state: MasterState,
    viewModel: MasterViewModel,
    companyState: MutableState<Boolean>,
    issueState: MutableState<String>,
    numberState: MutableState<String>,
    modelState: MutableState<String>,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    specializationState: MutableState<String>,
    valid: Boolean,
    photoState: MutableState<ByteArray?>
) {
    PrimaryButton(
        if (state.busy && state.operation == "mutation") "Создаём…" else "Создать ремонт",
        {
            // For a company repair the name and phone are sent as null; blank number or model
            // become null, but the trimmed issue is always sent.
            viewModel.createRepair(
                CreateRepairBody(
                    companyState.value,
                    issueState.value.trim(),
                    numberState.value.trim().takeIf { it.isNotBlank() },
                    modelState.value.trim().takeIf { it.isNotBlank() },
                    if (companyState.value) null else nameState.value.trim(),
                    if (companyState.value) null else phoneState.value.trim(),
                    specializationState.value
                ),
                photoState.value
            ) {
                // Clear the form once the repair is created; company flag and specialization are
                // kept, and a failed request leaves the form as typed.
                numberState.value = ""
                modelState.value = ""
                nameState.value = ""
                phoneState.value = ""
                issueState.value = ""
                photoState.value = null
            }
        },
        Modifier.fillMaxWidth().testTag("create-repair"),
        !state.busy && valid,
        Icons.Outlined.Check
    )
}
