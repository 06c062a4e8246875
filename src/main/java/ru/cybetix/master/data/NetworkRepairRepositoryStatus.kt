/*
 * Sends a status change for one repair and closes the response without reading it.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.MissingPartBody
import ru.cybetix.master.domain.Repair
import ru.cybetix.master.domain.StatusBody

suspend fun RepairApi.updateStatus(repair: Repair, status: String, missingPart: MissingPartBody?) {
    // The repair's version is sent along with the status, and missingPart may be null.
    status(repair.id, StatusBody(status, repair.version, missingPart)).close()
}
