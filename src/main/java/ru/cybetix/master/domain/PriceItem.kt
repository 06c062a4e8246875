/*
 * Priced item with separate customer and company prices and an optional code.
 */
package ru.cybetix.master.domain

data class PriceItem(
    val id: String,
    val name: String,
    val customerPrice: Double,
    val companyPrice: Double,
    val code: String? = null,
)
