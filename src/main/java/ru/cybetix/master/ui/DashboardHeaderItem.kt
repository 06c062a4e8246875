/*
 * Renders a dashboard section header whose action searches assigned repairs with an empty query.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DashboardHeaderItem(
    private val model: MasterViewModel
) {
    @Composable fun LazyItemScope.Content() {
        SectionHeader("Назначено мне", "Сначала ремонты в работе", "Все") { model.search("", "ASSIGNED") }
    }
}
