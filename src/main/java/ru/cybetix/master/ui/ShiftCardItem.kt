/*
 * Places ShiftCard in a lazy list, passing it the view model and state.
 */
package ru.cybetix.master.ui

import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.ShiftCardItem(vm: MasterViewModel, state: MasterState) {
    ShiftCard(vm = vm, state = state)
}
