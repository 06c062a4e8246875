/*
 * Shows the last update time as hours and minutes in Moscow time.
 */
package ru.cybetix.master.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.UpdatedAtItem(time: Long) {
    // The formatter is rebuilt on each composition. The time is in epoch milliseconds, so 0
    // formats as 03:00 (UTC+3).
    val formatter = DateTimeFormatter.ofPattern("HH:mm")
        .withZone(ZoneId.of("Europe/Moscow"))
    // Puts a fixed "updated at" label before the formatted time.
    Text(
        text = "Обновлено в ${formatter.format(Instant.ofEpochMilli(time))}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
