package ru.cybetix.master.ui

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.cybetix.master.domain.Repair

/** Quantities and amounts without trailing zeros: 2.0 shows as "2", 1.50 as "1.5". */
fun quantity(value: Double): String =
    BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** Model and bike number of the repair, or a placeholder when neither is known. */
fun equipment(repair: Repair): String =
    listOfNotNull(repair.bikeModel?.takeIf { it.isNotBlank() }, repair.bikeNumber?.takeIf { it.isNotBlank() })
        .joinToString(" · ").ifBlank { "Техника без модели" }

/** An ISO instant as Moscow date and time; null shows "—", an unparsable value is shown as received. */
fun formatInstant(raw: String?): String = raw?.let {
    runCatching { DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("Europe/Moscow")).format(Instant.parse(it)) }.getOrDefault(it)
} ?: "—"
