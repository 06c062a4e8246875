/*
 * Wraps the reason in a NoPartsBody, sends it for the id, then closes the unread reply.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.NoPartsBody

suspend fun noPartsCall(api: RepairApi, id: String, reason: String) {
    api.noParts(id, NoPartsBody(reason)).close()
}
