/*
 * Fetches the trusted device list through RepairApi with no further processing.
 */
package ru.cybetix.master.data

import ru.cybetix.master.security.TrustedDevice

suspend fun RepairApi.getTrustedDevices(): List<TrustedDevice> = trustedDevices()
