/*
 * Shows the empty-state placeholder for the active-repairs list, with an action button whose
 * callback calls model.tab(5).
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class StaffHomeEmptyState(
    private val model: MasterViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        // The third parameter keeps its default value
        EmptyState(
            "Активных ремонтов нет",
            "Создайте новый ремонт или отсканируйте QR на наклейке.",
            actionLabel = "Новый ремонт",
            onAction = { model.tab(5) }
        )
    }
}
