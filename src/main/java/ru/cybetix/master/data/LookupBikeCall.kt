/*
 * Trims surrounding whitespace from the number, so padded input matches, before looking up the
 * bike.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.BikeLookup

suspend fun lookupBikeCall(api: RepairApi, number: String): BikeLookup {
    return api.lookupBike(number.trim())
}
