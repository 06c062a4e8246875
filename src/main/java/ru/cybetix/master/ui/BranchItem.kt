/*
 * Renders one lazy-list row per branch as a button labelled with the branch name. Clicking it
 * stores that branch in the shared MutableState. The button is turned off while the master state
 * reports busy.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ru.cybetix.master.domain.Branch

internal class BranchItem(
    private val items: List<Any?>,
    private val state: MasterState,
    private val branchState: MutableState<Branch?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Assumes the item at this index is a Branch; any other value, or null, throws
        // ClassCastException here.
        val branch = items[index] as Branch
        SecondaryButton(
            "Перейти: ${branch.name}",
            { branchState.value = branch },
            Modifier.fillMaxWidth(),
            enabled = !state.busy,
        )
    }
}
