/*
 * Immutable pair of a device identifier and a token string.
 */
package ru.cybetix.master.security

data class DeviceRevocation(
    val deviceId: String,
    val token: String,
)
