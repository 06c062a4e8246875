/*
 * Renders the employee name and branch as two texts, with placeholders until the employee loads.
 */
package ru.cybetix.master.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Header with the employee's name and branch. */
@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.DashboardHeader(state: MasterState) {
    // A null employee shows the loading text.
    Text(
        text = state.employee?.fullName ?: "Загрузка профиля…",
        style = MaterialTheme.typography.headlineMedium,
    )
    // The app name shows if either the employee or the branch is null.
    Text(
        text = state.employee?.branch?.name ?: "CybeTix",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
