/*
 * Request body for a job where only quantity must be given; every other field defaults to null.
 */
package ru.cybetix.master.domain

data class JobBody(
    val priceItemId: String? = null,
    val quantity: Double,
    val name: String? = null,
    val unitPrice: Double? = null,
    val comment: String? = null,
)
