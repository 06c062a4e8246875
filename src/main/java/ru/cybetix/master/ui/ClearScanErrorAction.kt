/*
 * Wraps MasterViewModel.clearScanError as a no-argument callback for UI handlers to dismiss scan
 * errors.
 */
package ru.cybetix.master.ui

internal class ClearScanErrorAction(
        private val vm: MasterViewModel,
) : Function0<Unit> {
    override operator fun invoke() {
        vm.clearScanError()
    }
}
