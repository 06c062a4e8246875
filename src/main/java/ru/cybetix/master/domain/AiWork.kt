/*
 * One work entry with an optional price item id; manual defaults to false.
 */
package ru.cybetix.master.domain

data class AiWork(
    val priceItemId: String?,
    val name: String,
    val quantity: Double,
    val reason: String? = null,
    val manual: Boolean = false,
)
