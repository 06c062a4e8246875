/*
 * Shows the app-update card for the given update state. Its check action is bound to the view
 * model's checkNow, and its install action calls install with the held Context. The card gets
 * enabled as false while the master state is busy.
 */
package ru.cybetix.master.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.cybetix.master.updates.AppUpdateViewModel
import ru.cybetix.master.updates.UpdateState

internal class ProfileUpdateSection(
    private val updateState: UpdateState,
    private val updates: AppUpdateViewModel,
    private val context: Context,
    private val state: MasterState,
) {
    @Composable
    fun LazyItemScope.Content() {
        AppUpdateCard(updateState, updates::checkNow, { updates.install(context) }, enabled = !state.busy)
    }
}
