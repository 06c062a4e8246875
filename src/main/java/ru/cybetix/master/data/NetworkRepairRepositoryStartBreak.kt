/*
 * Starts a break, closes its unread response, then returns freshly fetched shift status.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.ShiftStatus

suspend fun RepairApi.startBreakAndGetShift(): ShiftStatus {
    startBreak().close()
    return shift()
}
