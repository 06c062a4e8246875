/*
 * Minimal agent record that defaults to enabled and offline unless told otherwise.
 */
package ru.cybetix.master.domain

data class PrintAgentLite(
    val id: String,
    val enabled: Boolean = true,
    val online: Boolean = false,
)
