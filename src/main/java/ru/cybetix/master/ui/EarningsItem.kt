/*
 * Wraps EarningsCard as a lazy-list item and passes the earnings through unchanged.
 */
package ru.cybetix.master.ui

import androidx.compose.runtime.Composable
import ru.cybetix.master.domain.Earnings

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.EarningsItem(earnings: Earnings) {
    EarningsCard(earnings = earnings)
}
