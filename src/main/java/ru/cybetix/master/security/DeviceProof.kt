/*
 * Immutable record tying a device and challenge to a signature string.
 */
package ru.cybetix.master.security

data class DeviceProof(
    val challengeId: String,
    val deviceId: String,
    val signature: String,
    val recoverRevocationToken: Boolean = false,
)
