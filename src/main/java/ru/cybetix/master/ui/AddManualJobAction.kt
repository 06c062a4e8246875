package ru.cybetix.master.ui

import ru.cybetix.master.domain.Repair

internal class AddManualJobAction(private val vm: MasterViewModel, private val name: String, private val price: Double, private val count: Double, private val note: String?) {
    /**
     * Adds to the repair by its id only; a null note is sent as an empty one.
     */
    suspend operator fun invoke(repair: Repair) { vm.repository.addManualJob(repair.id, name, price, count, note.orEmpty()) }
}
