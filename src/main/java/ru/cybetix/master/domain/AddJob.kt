/*
 * Posts JobBody(priceId, quantity) for id and closes the response unread.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.JobBody

suspend fun addJob(api: RepairApi, id: String, priceId: String, quantity: Double) =
    api.job(id, JobBody(priceId, quantity)).close()
