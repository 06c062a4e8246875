/*
 * Ends the break, closes that reply without reading it, then returns freshly fetched shift status.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.ShiftStatus

suspend fun endBreakCall(api: RepairApi): ShiftStatus {
    api.endBreak().close()
    return api.shift()
}
