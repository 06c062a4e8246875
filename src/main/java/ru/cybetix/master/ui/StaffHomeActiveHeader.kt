/*
 * Draws the active-repairs section header; its action callback calls model.search with an empty
 * query and a null second argument.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class StaffHomeActiveHeader(
    private val model: MasterViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionHeader(
            "Активные ремонты",
            "Принятые, в работе и в ожидании запчастей",
            "Все",
            { model.search("", null) }
        )
    }
}
