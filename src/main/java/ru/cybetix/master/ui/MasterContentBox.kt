/*
 * Chooses the screen to draw from the tab id in MasterState and passes each screen the view model
 * together with the current state snapshot. The update view model and its state may be null and
 * are passed on unchanged to the profile and update screens, which must cope with null themselves.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import ru.cybetix.master.security.SecurityViewModel
import ru.cybetix.master.updates.AppUpdateViewModel
import ru.cybetix.master.updates.UpdateState

/**
 * Content of the pull-to-refresh box: shows the screen for the current [MasterState.tab].
 */
internal class MasterContentBox(
        private val vm: MasterViewModel,
        private val updates: AppUpdateViewModel?,
        private val updateState: UpdateState?,
        private val security: SecurityViewModel,
        private val stateDelegate: State<MasterState>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // The tab ids match those that MasterAppBottomBar sends through vm.tab; ids 4, 6, 7 and 8
        // have no bottom bar item and are reached by other calls.
        when (stateDelegate.value.tab) {
            0 -> {
                // Tab 0 changes with role: staff get the staff home screen, everyone else gets the
                // dashboard.
                if (stateDelegate.value.staff) {
                    StaffHomeScreen(vm, stateDelegate.value)
                } else {
                    DashboardScreen(vm, stateDelegate.value)
                }
            }
            1 -> {
                RepairsScreen(vm, stateDelegate.value)
            }
            3 -> {
                ProfileScreen(
                    vm,
                    stateDelegate.value,
                    updates,
                    updateState,
                    security,
                )
            }
            4 -> {
                NotificationsScreen(vm, stateDelegate.value)
            }
            5 -> {
                NewRepairScreen(vm, stateDelegate.value)
            }
            // The update screen is enabled only while the state is not busy. For example, busy =
            // true passes false.
            6 -> {
                UpdateScreen(updates, updateState, !stateDelegate.value.busy)
            }
            7 -> {
                InternalWorkScreen(vm, stateDelegate.value)
            }
            8 -> {
                OwnerReviewScreen(vm, stateDelegate.value)
            }
            else -> {
            }
        }
    }
}
