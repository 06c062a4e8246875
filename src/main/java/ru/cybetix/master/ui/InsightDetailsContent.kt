/*
 * Renders a repair insight as up to four text lines in a column, each shown only when it has data:
 * earlier repairs of this bike, the usual duration, common works and common parts.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.cybetix.master.domain.RepairInsight

@Suppress("FunctionName")
@Composable
internal fun ColumnScope.InsightDetailsContent(insight: RepairInsight) {
  if (insight.previous.isNotEmpty()) {
    // Earlier repairs are joined by commas as numbers, each tagged when its warranty still holds,
    // and drawn in the error colour.
    Text(
      "Этот велосипед уже был в ремонте: " + insight.previous.joinToString {
        "№" + it.repairNumber + (if (it.underWarranty) " (гарантия действует)" else "")
      },
      color = MaterialTheme.colorScheme.error,
    )
  }
  val estimate = insight.estimateHours
  // With whole hours, 36 becomes (36 + 12) / 24 = 2 days, so adding 12 rounds half a day up.
  if (estimate != null) {
    // Under a day it is shown in hours, otherwise rounded to whole days.
    val estimateText = if (estimate < 24) "около $estimate ч" else "около ${(estimate + 12) / 24} дн."
    Text("Такие ремонты обычно занимают $estimateText (по ${insight.similarCount} выполненным)")
  }
  if (insight.usualWorks.isNotEmpty()) {
    Text(
      "Чаще всего делали: " + insight.usualWorks.joinToString { it.name },
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
  if (insight.usualParts.isNotEmpty()) {
    Text(
      "Чаще всего меняли: " + insight.usualParts.joinToString { it.name },
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
