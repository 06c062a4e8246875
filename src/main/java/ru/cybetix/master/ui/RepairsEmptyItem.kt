/*
 * Renders the empty-result item of a lazy list. The hint text depends on whether state.search is
 * blank, and the "Показать все" action clears the search.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RepairsEmptyItem(
    private val state: MasterState,
    private val query: MutableState<String>,
    private val vm: MasterViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyState(
            "Ремонты не найдены",
            if (state.search.isBlank()) "В этой категории пока нет ремонтов." else "Проверьте номер заказа или измените запрос.",
            Icons.Outlined.Search,
            "Показать все",
            remember(query, vm) {
                {
                    // Resets the shared query holder first, so it matches the empty query that is
                    // passed to vm.search next.
                    query.value = ""
                    // Null goes as the second argument along with the empty query.
                    vm.search("", null)
                }
            },
        )
    }
}
