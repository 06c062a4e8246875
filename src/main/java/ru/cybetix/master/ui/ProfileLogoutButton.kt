/*
 * Logout button for the profile list. Clicking it does not log out directly: it only sets the
 * shared confirmLogout flag to true. It is turned off while the master state reports busy.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ProfileLogoutButton(
    private val state: MasterState,
    private val confirmLogout: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SecondaryButton("Выйти из аккаунта", { confirmLogout.value = true }, Modifier.fillMaxWidth(), enabled = !state.busy)
    }
}
