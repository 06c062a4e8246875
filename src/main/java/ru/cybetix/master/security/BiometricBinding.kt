/*
 * Ties a device to an employee, with defaulted revocation token and confirmation flag.
 */
package ru.cybetix.master.security

data class BiometricBinding(
  val deviceId: String,
  val employeeId: String,
  val name: String,
  val revocationToken: String? = null,
  val confirmed: Boolean = false,
)
