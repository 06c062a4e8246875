/*
 * Hosts the shared SnackbarHostState so messages shown through it appear in the app scaffold.
 */
package ru.cybetix.master.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class MasterAppSnackbarHost(
        private val snackbar: SnackbarHostState,
) {
    @Composable
    operator fun invoke() {
        SnackbarHost(snackbar)
    }
}
