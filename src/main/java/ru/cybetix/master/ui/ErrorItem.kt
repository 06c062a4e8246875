/*
 * Renders an error message with a retry button that calls the view model's retry.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.ErrorItem(message: String, vm: MasterViewModel) {
    ErrorState(
        message = message,
        onRetry = vm::retry,
    )
}

/**
 * Holds the message and view model, and renders the same ErrorState when invoked.
 */
internal class ErrorItem(
    private val error: String,
    private val vm: MasterViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ErrorState(error, vm::retry)
    }
}
