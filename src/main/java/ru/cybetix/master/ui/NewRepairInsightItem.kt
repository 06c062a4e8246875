/*
 * Shows a card of what is known about the bike being taken in: its earlier repairs and a typical
 * duration for similar repairs, each line appearing only when RepairInsight has that data.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.cybetix.master.domain.RepairInsight

@Composable
internal fun LazyItemScope.NewRepairInsightItem(insight: RepairInsight): Unit {
    Surface(shape = MaterialTheme.shapes.medium, color = RepairColors.blueBackground) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Repairs are joined with ", ", and each is flagged if its warranty still holds, e.g.
            // "№12 (гарантия действует), №15".
            if (insight.previous.isNotEmpty()) Text(
                "Этот велосипед уже был в ремонте: ${insight.previous.joinToString { "№${it.repairNumber}" + if (it.underWarranty) " (гарантия действует)" else "" }}",
                color = RepairColors.blue,
            )
            // Under 24 h the estimate stays in hours. Otherwise, for whole hours, adding 12 before
            // dividing by 24 rounds to the nearest day: 30 h gives 42/24 = 1, and 36 h gives 48/24
            // = 2.
            insight.estimateHours?.let { estimate -> Text(
                "Такие ремонты обычно занимают ${if (estimate < 24) "около $estimate ч" else "около ${(estimate + 12) / 24} дн."} (по ${insight.similarCount} выполненным)",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            ) }
        }
    }
}
