/*
 * Reports through the repository that a repair has no parts, giving the reason.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.domain.Repair

internal suspend fun reportNoParts(vm: MasterViewModel, reason: String, repair: Repair) = vm.repository.noParts(repair.id, reason)
