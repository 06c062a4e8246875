/*
 * Same job call as addJob, but priceId is null, so name, unitPrice and comment are sent instead.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.JobBody

suspend fun addManualJob(api: RepairApi, id: String, quantity: Double, name: String, unitPrice: Double, comment: String) =
    api.job(id, JobBody(null, quantity, name, unitPrice, comment)).close()
