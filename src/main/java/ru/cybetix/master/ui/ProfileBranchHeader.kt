/*
 * Shows a section header, then the name of the employee's current branch. The fallback label is
 * shown when either the employee or its branch is null.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ProfileBranchHeader(private val state: MasterState) {
    @Composable
    fun LazyItemScope.Content() {
        SectionHeader("Текущий филиал")
        Text(state.employee?.branch?.name ?: "Не загружен", style = MaterialTheme.typography.bodyLarge)
    }
}
