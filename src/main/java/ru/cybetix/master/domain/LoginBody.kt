/*
 * Pairs a login with a password; both are required, non-null strings with no defaults.
 */
package ru.cybetix.master.domain

data class LoginBody(
    val login: String,
    val password: String,
)
