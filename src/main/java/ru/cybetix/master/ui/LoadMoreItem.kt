/*
 * Renders a full-width "Загрузить ещё" button as a lazy-list item, wired to vm.more and given
 * !state.busy.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class LoadMoreItem(
    private val vm: MasterViewModel,
    private val state: MasterState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // remember(vm) keeps one bound reference to vm::more until vm changes.
        SecondaryButton("Загрузить ещё", remember(vm) { vm::more }, Modifier.fillMaxWidth(), !state.busy)
    }
}
