/*
 * Lazy-list hint row for the internal-work section: while state is busy it shows a loading text,
 * otherwise it says that the extra-services section has no items with the DOP- article.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class InternalWorkBusyHintItem(
    private val state: MasterState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            if (state.busy) "Загрузка…"
            else "В разделе «Доп. услуги» нет позиций с артикулом DOP-…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
