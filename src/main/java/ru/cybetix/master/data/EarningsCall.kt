/*
 * Fetches earnings through the repair API and returns the result unchanged.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.Earnings

suspend fun earningsCall(api: RepairApi): Earnings {
    return api.earnings()
}
