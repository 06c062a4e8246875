/*
 * Renders one entry of a branch list as a detail section titled with that branch.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.cybetix.master.domain.WeekBranch

internal class OwnerReviewItem(private val items: List<WeekBranch>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The caller must pass an index below items.size, or this access throws.
        val branch = items[index]
        DetailSection(branch.branch, "К предыдущему периоду", OwnerReviewBranchContent(branch))
    }
}
