/*
 * Labels the billing toggle with the opposite mode: any mode other than "SEPARATE" offers paying
 * separately.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PartBillingLabel(mode: String) {
    Text(
        if (mode == "SEPARATE") "Учесть в прайсе" else "Оплатить отдельно"
    )
}
