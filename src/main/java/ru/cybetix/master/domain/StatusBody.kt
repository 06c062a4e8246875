/*
 * Carries a status string and an expected integer version, with an optional MissingPartBody that
 * defaults to null.
 */
package ru.cybetix.master.domain

data class StatusBody(
    val status: String,
    val expectedVersion: Int,
    val missingPart: MissingPartBody? = null,
)
