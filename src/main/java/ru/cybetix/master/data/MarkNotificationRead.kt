/*
 * Marks one notification read by id, then closes the reply without reading it.
 */
package ru.cybetix.master.data

suspend fun RepairApi.markNotificationRead(id: String) {
    readNotification(id).close()
}
