/*
 * Registers a device id and token, closing the unread reply so its resources are released.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.DeviceBody

suspend fun RepairApi.enrollDevice(deviceId: String, token: String) {
    registerDevice(DeviceBody(deviceId, token, 21)).close()
}
