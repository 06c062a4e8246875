/*
 * Describes a stock item by id and name, with a Double quantity, so it can be fractional, and a
 * unit string.
 */
package ru.cybetix.master.domain

data class StockItem(
    val id: String,
    val name: String,
    val quantity: Double,
    val unit: String,
)
