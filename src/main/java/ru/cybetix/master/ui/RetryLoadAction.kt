/*
 * Wraps MasterViewModel.retry as a no-argument callback for a retry-load button.
 */
package ru.cybetix.master.ui

internal class RetryLoadAction(
        private val vm: MasterViewModel,
) : Function0<Unit> {
    override operator fun invoke() {
        vm.retry()
    }
}
