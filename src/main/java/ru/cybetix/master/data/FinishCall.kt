/*
 * Sends the finish request for the given id and closes the reply without reading it.
 */
package ru.cybetix.master.data

suspend fun finishCall(api: RepairApi, id: String) {
    api.finish(id).close()
}
