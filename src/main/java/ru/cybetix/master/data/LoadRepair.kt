/*
 * Fetches one Repair by id through the repair call and returns it unchanged.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.Repair

suspend fun RepairApi.loadRepair(id: String): Repair = repair(id)
