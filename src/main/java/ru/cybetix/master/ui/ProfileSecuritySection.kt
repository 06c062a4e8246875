/*
 * Places the security section in the profile list. It passes along the security view model and the
 * master state's current busy flag.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.cybetix.master.security.SecuritySection
import ru.cybetix.master.security.SecurityViewModel

internal class ProfileSecuritySection(
    private val security: SecurityViewModel,
    private val state: MasterState,
) {
    @Composable
    fun LazyItemScope.Content() {
        SecuritySection(security, state.busy)
    }
}
