package ru.cybetix.master.domain

/**
 * Carries only the reason why the repair has no parts.
 */
data class NoPartsBody(val reason: String)
