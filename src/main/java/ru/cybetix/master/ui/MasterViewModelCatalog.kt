package ru.cybetix.master.ui

import kotlinx.coroutines.flow.update

// Каталог работ/цен и склад запчастей.
private suspend fun MasterViewModel.catalogRequest(parts: Boolean, query: String) {
    // Each call replaces only prices or only stock; the other list is kept.
    if (!parts) mutable.update { it.copy(prices = repository.prices(query)) }
    else mutable.update { it.copy(stock = repository.stock(query)) }
}
