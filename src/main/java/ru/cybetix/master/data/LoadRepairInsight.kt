/*
 * Fetches the RepairInsight for a repair id and passes the result through unchanged.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.RepairInsight

suspend fun RepairApi.loadRepairInsight(repairId: String): RepairInsight = repairInsight(repairId)
