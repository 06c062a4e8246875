/*
 * Sets a repair to any given status through the view model's repository.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.domain.Repair

internal suspend fun updateStatus(vm: MasterViewModel, status: String, repair: Repair) = vm.repository.status(repair, status)
