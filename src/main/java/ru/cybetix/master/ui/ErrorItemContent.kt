/*
 * Renders a lazy list item for a failed notifications load, showing the given message and a retry
 * that refreshes through the view model.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
@Suppress("FunctionName")
internal fun LazyItemScope.ErrorItemContent(
    message: String,
    vm: MasterViewModel,
) {
    val onRetry = remember(vm) { vm::refreshNotifications }
    ErrorState(
        message = message,
        onRetry = onRetry,
    )
}
