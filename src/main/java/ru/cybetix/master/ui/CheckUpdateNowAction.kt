/*
 * Wraps AppUpdateViewModel.checkNow as a no-argument callback so the UI can start an update check
 * immediately.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.updates.AppUpdateViewModel

internal class CheckUpdateNowAction(
        private val updates: AppUpdateViewModel,
) : Function0<Unit> {
    override operator fun invoke() {
        updates.checkNow()
    }
}
