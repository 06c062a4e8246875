package ru.cybetix.master.ui

import androidx.compose.runtime.Composable

@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.ErrorItem(message: String, vm: MasterViewModel) {
    // Retry is delegated to the view model; the message is shown as given.
    ErrorState(
        message = message,
        onRetry = vm::retry,
    )
}
