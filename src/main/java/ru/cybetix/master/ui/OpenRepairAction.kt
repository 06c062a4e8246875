/*
 * Wraps opening one repair as a no-argument callback that passes its id to the view model.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.domain.Repair

internal class OpenRepairAction(
    private val vm: MasterViewModel,
    private val repair: Repair,
) : () -> Unit {
    override fun invoke() = vm.open(repair.id)
}
