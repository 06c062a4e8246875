package ru.cybetix.master.data

import ru.cybetix.master.domain.Employee

/**
 * Answer to a fingerprint login: a new session for the employee owning the device. The server
 * returns revocationToken only when the proof asked to recover it.
 */
data class BiometricAuthResult(
    val token: String,
    val expiresAt: String,
    val employee: Employee,
    val deviceId: String,
    val revocationToken: String? = null,
)
