/*
 * Shows a repair's issue description and, when the AI feature is on, buttons that ask the view
 * model for assistant output by a request key. The model-tips button needs an editable view and a
 * non-blank bike model, while the client-message and report buttons need the staff flag instead.
 * Every button is disabled while the state reports either a general or an assistant operation in
 * progress.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import ru.cybetix.master.domain.Repair

internal class DetailIssueContent(
    private val repair: Repair,
    private val state: MasterState,
    private val editable: Boolean,
    private val vm: MasterViewModel,
    private val staff: Boolean
) {
    @Composable
    fun ColumnScope.Content() {
        // A null or blank description shows placeholder text instead.
        Text(
            text = repair.issueDescription.orEmpty().ifBlank {
                "Описание не добавлено"
            },
            style = MaterialTheme.typography.bodyLarge
        )
        if (state.aiEnabled && editable) {
            // takeIf drops a blank model, so a null or whitespace-only bike model hides the
            // button. The model value itself is not passed to assist.
            repair.bikeModel?.takeIf(String::isNotBlank)?.let {
                SecondaryButton(
                    text = "Что проверить по этой модели",
                    onClick = {
                        vm.assist("tips")
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("model-tips"),
                    enabled = !state.busy && !state.assistBusy,
                    icon = Icons.Outlined.Search
                )
            }
        }
        // This check ignores editable, so staff still see these two buttons when the repair cannot
        // be edited.
        if (state.aiEnabled && staff) {
            SecondaryButton(
                text = "Текст клиенту",
                onClick = {
                    vm.assist("message")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("client-message"),
                enabled = !state.busy && !state.assistBusy,
                icon = AppIcons.sparkles
            )
            SecondaryButton(
                text = "Отчёт о ремонте",
                onClick = {
                    vm.assist("report")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("repair-report"),
                enabled = !state.busy && !state.assistBusy,
                icon = AppIcons.sparkles
            )
        }
    }
}
