/*
 * Draws the bottom action area of a repair's detail screen, choosing its buttons from flags the
 * caller computes beforehand. With canAccept set it shows only an accept button; otherwise it
 * shows add-job and add-part buttons and a send-for-review button. The dialog field is a
 * MutableState held by the caller, so writing "job", "part" or "review" into it is how this class
 * asks the caller to open a dialog.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.cybetix.master.domain.Job
import ru.cybetix.master.domain.Repair

internal class DetailActions(
    private val canAccept: Boolean,
    private val model: MasterViewModel,
    private val state: MasterState,
    private val onShift: Boolean,
    private val noParts: Boolean,
    private val jobs: List<Job>,
    private val stepsApply: Boolean,
    private val repair: Repair,
    private val dialog: MutableState<String?>
) {

    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (canAccept) {
                // Accepting also needs onShift, while every other button here only checks
                // state.busy.
                PrimaryButton("Принять ремонт", AcceptSelectedRef(model), Modifier
                    .fillMaxWidth()
                    .testTag("accept-repair"), enabled = !state.busy && onShift, icon = Icons.Outlined.Check)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each add button first sets the dialog key, then calls model.catalog with the
                    // same first argument; only the boolean differs, false for jobs and true for
                    // parts.
                    SecondaryButton("+ Работа", { dialog.value = "job"; model.catalog("", false) }, Modifier.weight(1f), enabled = !state.busy)
                    SecondaryButton("+ Запчасть", { dialog.value = "part"; model.catalog("", true) }, Modifier.weight(1f), enabled = !state.busy)
                }
                PrimaryButton("Передать на проверку", {
                    // The checks run top to bottom and the first match wins, so with noParts
                    // false, no jobs and no after-repair photo, only the missing-job notice
                    // appears.
                    when {
                        noParts -> model.notify("Укажите запчасти или отметьте «Ремонт без запчастей»")
                        jobs.isEmpty() -> model.notify("Добавьте хотя бы одну выполненную работу")
                        // When stepsApply is false the photo rule is skipped and the review dialog
                        // opens whatever photosAfterDone holds.
                        !stepsApply || repair.photosAfterDone -> dialog.value = "review"
                        else -> model.notify("Сфотографируйте электровелосипед после ремонта")
                    }
                }, Modifier
                    .fillMaxWidth()
                    .testTag("send-review"), enabled = !state.busy, icon = Icons.Outlined.Check)
            }
        }
    }
}
