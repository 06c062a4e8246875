/*
 * Sends the given repair with status WAITING_PART and the stored part body to
 * vm.repository.status.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.domain.MissingPartBody
import ru.cybetix.master.domain.Repair

internal class MarkWaitingPartAction(private val vm: MasterViewModel, private val part: MissingPartBody) {
    suspend operator fun invoke(repair: Repair) { vm.repository.status(repair, "WAITING_PART", part) }
}
