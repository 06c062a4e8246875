/*
 * Renders one lazy-list row with a primary button that asks the view model for tab 5, kept at
 * least 56 dp tall and disabled while the state is busy.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class NewRepairButtonItem(private val vm: MasterViewModel, private val state: MasterState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Unlike the internal-work and owner-review rows, this row adds a minimum height to its
        // modifier.
        PrimaryButton(
            "Новый ремонт",
            { vm.tab(5) },
            Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("new-repair"),
            !state.busy,
            Icons.Outlined.Add,
        )
    }
}
