/*
 * Unregisters a device by id, closing the response without reading its body.
 */
package ru.cybetix.master.data

suspend fun RepairApi.unregisterDeviceAndClose(deviceId: String) {
    unregisterDevice(deviceId).close()
}
