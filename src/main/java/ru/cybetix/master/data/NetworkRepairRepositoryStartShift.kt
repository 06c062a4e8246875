/*
 * Starts a shift, closes its unread response, then returns freshly fetched shift status.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.ShiftStatus

suspend fun RepairApi.startShiftAndGetShift(): ShiftStatus {
    startShift().close()
    return shift()
}
