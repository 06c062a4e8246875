/*
 * Holds an auth token with its expiry, API base URL and staff flag.
 */
package ru.cybetix.master.domain

data class Session(
    val token: String,
    val expiresAt: String,
    val baseUrl: String,
    val staff: Boolean = false,
)
