/*
 * Immutable pair of a device identifier and a revocation token.
 */
package ru.cybetix.master.security

data class DeviceRegistration(
    val deviceId: String,
    val revocationToken: String,
)
