/*
 * Wraps the job list in a titled detail section whose header gives the item count and the sum of
 * totalPrice over all jobs, passed through quantity. For example, two jobs priced 1500 and 500
 * give "2 позиций · " plus quantity(2000) and " ₽". An empty list gives a count of 0.
 */
package ru.cybetix.master.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.cybetix.master.domain.Job

@Composable
internal fun LazyItemScope.DetailJobsSection(
    jobs: List<Job>,
    editable: Boolean,
    dialog: MutableState<String?>,
    vm: MasterViewModel,
    state: MasterState,
    speech: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    DetailSection(
        "Выполненные работы",
        jobs.size.toString() + " позиций · " + quantity(jobs.sumOf { it.totalPrice }) + " ₽"
    ) { DetailJobsContent(jobs, editable, dialog, vm, state, speech) }
}
