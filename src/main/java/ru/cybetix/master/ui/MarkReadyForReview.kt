/*
 * Sets a repair's status to READY_FOR_REVIEW through the view model's repository.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.domain.Repair

internal suspend fun markReadyForReview(vm: MasterViewModel, repair: Repair) = vm.repository.status(repair, "READY_FOR_REVIEW")
