/*
 * Fetches prices, or stock when parts is true, for the query and stores the result in state.
 */
package ru.cybetix.master.ui

import kotlinx.coroutines.flow.update

// Каталог работ/цен и склад запчастей.
internal suspend fun MasterViewModel.catalogRequest(parts: Boolean, query: String) {
    if (!parts) mutableState.update { it.copy(prices = repository.prices(query)) }
    else mutableState.update { it.copy(stock = repository.stock(query)) }
}
