/*
 * Request body for a missing part; name, quantity and comment are all required and have no
 * defaults.
 */
package ru.cybetix.master.domain

data class MissingPartBody(
    val name: String,
    val quantity: Double,
    val comment: String,
)
