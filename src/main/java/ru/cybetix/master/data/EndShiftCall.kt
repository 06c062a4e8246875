/*
 * Ends the shift, closes that reply without reading it, then returns freshly fetched shift status.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.ShiftStatus

suspend fun endShiftCall(api: RepairApi): ShiftStatus {
    api.endShift().close()
    return api.shift()
}
