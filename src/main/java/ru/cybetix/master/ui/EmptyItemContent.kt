/*
 * Shows the empty-notifications placeholder inside a lazy list item, with an action that asks the
 * view model to reload notifications.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
@Suppress("FunctionName")
internal fun LazyItemScope.EmptyItemContent(vm: MasterViewModel) {
    // Remembering the bound reference keyed on vm keeps one callback instance across
    // recompositions until vm changes.
    val onRetry = remember(vm) { vm::refreshNotifications }
    EmptyState(
        title = "Уведомлений пока нет",
        body = "Новые назначения и доступные ремонты появятся здесь.",
        actionLabel = "Обновить",
        onAction = onRetry,
    )
}
