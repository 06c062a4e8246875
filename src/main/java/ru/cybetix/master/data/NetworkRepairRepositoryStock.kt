/*
 * Searches stock by a text query, returning the server's item list unchanged.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.StockItem

suspend fun RepairApi.searchStock(query: String): List<StockItem> = stock(query)
