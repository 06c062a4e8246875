package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ErrorItem(
    private val error: String,
    private val vm: MasterViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Passing the retry reference lets the error view rerun the failed load without knowing
        // its cause.
        ErrorState(error, vm::retry)
    }
}
