/*
 * Creates a repair from a CreateRepairBody and returns the Repair the API gives back.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.CreateRepairBody
import ru.cybetix.master.domain.Repair

suspend fun RepairApi.createRepair(body: CreateRepairBody): Repair = createRepair(body)
