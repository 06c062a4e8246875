/*
 * Holds a token and its expiry time, both kept as plain strings.
 */
package ru.cybetix.master.domain

data class AuthResult(val token: String, val expiresAt: String)
