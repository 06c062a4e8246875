/*
 * Request body for a manual part with name, price, quantity and an idempotency key; billing
 * defaults to null.
 */
package ru.cybetix.master.domain

data class ManualPartBody(
    val name: String,
    val price: Double,
    val quantity: Double,
    val idempotencyKey: String,
    val billing: String? = null,
)
