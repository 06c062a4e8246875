/*
 * Wraps the queue section as a lazy-list item and passes the view model and state through
 * unchanged.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DashboardQueueItem(
    private val model: MasterViewModel,
    private val state: MasterState
) {
    @Composable fun LazyItemScope.Content() {
        QueueSection(model, state)
    }
}
