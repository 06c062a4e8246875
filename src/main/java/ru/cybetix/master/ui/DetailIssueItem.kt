/*
 * Places the issue description and its assistant buttons in a titled detail section as one lazy
 * list item. It forwards the repair, state, editable flag, view model and staff flag unchanged.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.cybetix.master.domain.Repair

internal class DetailIssueItem(
    private val repair: Repair,
    private val state: MasterState,
    private val editable: Boolean,
    private val vm: MasterViewModel,
    private val staff: Boolean
) {
    @Composable
    fun LazyItemScope.Content() {
        DetailSection("Неисправность") {
            with(DetailIssueContent(repair, state, editable, vm, staff)) { Content() }
        }
    }
}
