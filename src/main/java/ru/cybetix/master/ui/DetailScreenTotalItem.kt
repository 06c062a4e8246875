/*
 * Shows a repair's totals. It prints the job, separately billed parts and overall amounts as
 * stored on Repair, and it shows the price-included parts sum on a muted line only when that sum
 * is positive.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.cybetix.master.domain.Repair

@Composable
internal fun LazyItemScope.detailScreenTotalItem(repair: Repair) {
    // The null second argument gives this section no subtitle, unlike the parts section's count.
    DetailSection("Итого", null) {
        Text("Работа по прайсу: ${quantity(repair.jobsTotal)} ₽")
        Text("Запчасти, оплачиваемые отдельно: ${quantity(repair.partsTotal)} ₽")
        // The total is read from repair.total, not added up here.
        Text("Итого: ${quantity(repair.total)} ₽", style = MaterialTheme.typography.titleMedium)
        // Вне итога, но показываем отдельной строкой.
        if (repair.partsIncludedTotal > 0) {
            Text(
                "Учтено в прайсе (в итог не входит): ${quantity(repair.partsIncludedTotal)} ₽",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
