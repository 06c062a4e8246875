/*
 * Wraps MasterViewModel.backFromScanner as a no-argument callback for UI handlers.
 */
package ru.cybetix.master.ui

internal class BackFromScannerAction(
        private val vm: MasterViewModel,
) : Function0<Unit> {
    override operator fun invoke() {
        vm.backFromScanner()
    }
}
