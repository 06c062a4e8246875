/*
 * Groups a device's two ids, display name and public key string.
 */
package ru.cybetix.master.security

data class DevicePreparation(
  val deviceId: String,
  val pushDeviceId: String,
  val name: String,
  val publicKey: String,
)
