/*
 * Shows an error row with the given message; its retry action calls the view model's retry.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RepairsErrorItem(private val message: String, private val vm: MasterViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        ErrorState(message, vm::retry)
    }
}
