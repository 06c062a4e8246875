/*
 * Shows the empty state for a list with no assigned repairs.
 */
package ru.cybetix.master.ui

import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.EmptyOrdersItem(vm: MasterViewModel) {
    // The action button calls the view model's refresh.
    EmptyState(
        title = "Назначений пока нет",
        body = "Когда вам назначат ремонт, он появится здесь.",
        actionLabel = "Обновить",
        onAction = vm::refresh,
    )
}
