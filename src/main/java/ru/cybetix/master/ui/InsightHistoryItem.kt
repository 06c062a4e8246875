/*
 * Places the repair insight details in a list item, under a titled section about repair history.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.cybetix.master.domain.RepairInsight

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.InsightHistoryItem(insight: RepairInsight) {
  DetailSection("По истории ремонтов") {
    InsightDetailsContent(insight)
  }
}
