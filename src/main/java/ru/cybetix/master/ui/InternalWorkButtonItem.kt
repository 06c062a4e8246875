/*
 * Renders one lazy-list row: a full-width secondary button that asks the view model for tab 7 and
 * is disabled while the state is busy.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class InternalWorkButtonItem(private val vm: MasterViewModel, private val state: MasterState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Arguments are passed by position, so reordering them would bind them to different
        // parameters of SecondaryButton.
        SecondaryButton(
            "Внутренняя работа (мойка, покраска)",
            { vm.tab(7) },
            Modifier.fillMaxWidth().testTag("internal-work"),
            !state.busy,
            Icons.Outlined.Build,
        )
    }
}
