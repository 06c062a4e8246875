package ru.cybetix.master.domain

/**
 * Quantity is a Double, so fractional amounts are allowed here.
 */
data class AiPart(
    val name: String,
    val quantity: Double,
    val reason: String? = null,
    /** Позиция склада; null — без сопоставления. */
    val inventoryItemId: String? = null,
)
