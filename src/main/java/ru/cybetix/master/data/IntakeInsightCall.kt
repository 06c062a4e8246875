/*
 * Passes the bike number and model to the API and returns its repair insight unchanged.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.RepairInsight

suspend fun intakeInsightCall(api: RepairApi, bikeNumber: String, bikeModel: String): RepairInsight {
    return api.intakeInsight(bikeNumber, bikeModel)
}
