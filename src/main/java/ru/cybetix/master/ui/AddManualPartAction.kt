/*
 * Suspend action passing a repair's id and the stored name, price, count and billing to
 * vm.repository.addManualPart.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.domain.Repair

internal class AddManualPartAction(private val vm: MasterViewModel, private val name: String, private val price: Double, private val count: Double, private val billing: String) {
    suspend operator fun invoke(repair: Repair) { vm.repository.addManualPart(repair.id, name, price, count, billing) }
}
