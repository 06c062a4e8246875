package ru.cybetix.master.domain

/**
 * Quantity is a Double so fractional amounts fit; returnedAt null means the part has not been
 * returned.
 */
data class Part(
    val id: String, val nameSnapshot: String, val quantity: Double, val returnedAt: String?,
    val isManual: Boolean = false,
    val totalSalePrice: Double = 0.0,               // цена продажи за всю строку
    val unitSalePrice: Double = 0.0,
    val billing: String = "SEPARATE",
    val unitPurchasePrice: Double? = null,          // закупочная цена за единицу
)
