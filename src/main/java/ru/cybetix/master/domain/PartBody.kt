/*
 * Inventory item and quantity, plus optional idempotency key and billing.
 */
package ru.cybetix.master.domain

data class PartBody(
    val inventoryItemId: String,
    val quantity: Double,
    val idempotencyKey: String? = null,
    val billing: String? = null,
)
