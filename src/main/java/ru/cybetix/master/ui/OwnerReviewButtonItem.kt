/*
 * Renders a full-width secondary button row that asks the view model for tab 8, disabled while
 * busy, with the sparkles icon from AppIcons rather than a Material icon.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class OwnerReviewButtonItem(private val vm: MasterViewModel, private val state: MasterState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SecondaryButton(
            "Разбор по филиалам",
            { vm.tab(8) },
            Modifier.fillMaxWidth().testTag("owner-review"),
            !state.busy,
            AppIcons.sparkles,
        )
    }
}
