/*
 * Revokes a trusted device by id, then closes the reply without reading its body.
 */
package ru.cybetix.master.data

suspend fun RepairApi.revokeDevice(id: String) {
    revokeTrustedDevice(id).close()
}
