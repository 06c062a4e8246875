/*
 * Holds challenge and device ids, payload and expiry as strings.
 */
package ru.cybetix.master.security

data class DeviceChallenge(
  val challengeId: String,
  val deviceId: String,
  val payload: String,
  val expiresAt: String,
)
