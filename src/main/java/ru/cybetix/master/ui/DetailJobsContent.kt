/*
 * Renders a repair's jobs inside a column, with a placeholder line when the list is empty and
 * otherwise each job's name and a summary line. When editable, it adds buttons that only write a
 * key ("job" or "manualJob") into the shared dialog state, leaving the dialog to whatever reads
 * it. When AI is also enabled, it adds buttons that start dictation through the speech launcher or
 * ask the view model for suggestions. Every button is disabled while state.busy is set.
 */
package ru.cybetix.master.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.cybetix.master.domain.Job

@Composable
internal fun ColumnScope.DetailJobsContent(
    jobs: List<Job>,
    editable: Boolean,
    dialog: MutableState<String?>,
    vm: MasterViewModel,
    state: MasterState,
    speech: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    // The placeholder is shown in addition to the editing buttons below, not instead of them.
    if (jobs.isEmpty()) Text("Работы ещё не добавлены", color = MaterialTheme.colorScheme.onSurfaceVariant)
    jobs.forEachIndexed { index, job ->
        if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(job.name, style = MaterialTheme.typography.bodyLarge)
            // The suffix marking the job as the current user's is appended only when the job's
            // employeeId equals the id of state.employee.
            Text(
                quantity(job.quantity) + " шт. · " + quantity(job.totalPrice) + " ₽" +
                    if (job.employeeId == state.employee?.id) " · Ваша работа" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // Each editing button checks editable on its own, and neither opens anything directly.
    if (editable) {
        SecondaryButton("Добавить работу", {
            dialog.value = "job"; vm.catalog("", false)
        }, Modifier.fillMaxWidth(), !state.busy, icon = Icons.Outlined.Add)
    }
    if (editable) {
        SecondaryButton(
            "Своя работа (вручную)",
            { dialog.value = "manualJob" },
            Modifier.fillMaxWidth().testTag("manual-job"),
            !state.busy,
            icon = Icons.Outlined.Add
        )
    }
    // Both AI buttons need aiEnabled and editable, and stay disabled while either busy or
    // assistBusy is set.
    if (state.aiEnabled && editable) {
        // DictateAction is built during composition and is itself the click handler.
        SecondaryButton("Продиктовать работы", DictateAction(speech, vm), Modifier.fillMaxWidth().testTag("dictate"), !state.busy && !state.assistBusy, icon = Icons.Outlined.Edit)
        // The click handler only passes "works" to vm.assist and handles no result here.
        SecondaryButton("Подсказать работы", { vm.assist("works") }, Modifier.fillMaxWidth().testTag("suggest-work"), !state.busy && !state.assistBusy, icon = Icons.Outlined.Search)
    }
}
