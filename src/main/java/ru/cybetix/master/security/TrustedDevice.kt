/*
 * Immutable device record with string timestamps, where the last-use and revocation times may be
 * null.
 */
package ru.cybetix.master.security

data class TrustedDevice(
    val id: String,
    val name: String,
    val createdAt: String,
    val lastUsedAt: String?,
    val revokedAt: String?,
)
