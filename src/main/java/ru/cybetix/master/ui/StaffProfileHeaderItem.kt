/*
 * Draws the profile header from the current state as two texts: the employee's full name, then a
 * line with role and branch.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class StaffProfileHeaderItem(private val state: MasterState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Before the employee loads, the header shows a loading text and "CybeTix" as the
        // branch.
        Text(state.employee?.fullName ?: "Загрузка профиля…", style = MaterialTheme.typography.headlineMedium)
        // Only the exact role string OWNER gives the owner label; any other role, or no employee
        // yet, shows the administrator label.
        val role = if (state.employee?.role == "OWNER") "Владелец" else "Администратор"
        val branch = state.employee?.branch?.name ?: "CybeTix"
        Text("$role · $branch", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
