/*
 * Renders the parts section of a repair detail list. Parts are split into a separately billed
 * group and a price-included group, and each row shows the quantity and, for staff or for manually
 * bought parts, a price calculation. Staff working on an editable repair can flip a part's billing
 * through vm.mutate. The add buttons only write a dialog key ("part", "manualPart" or "noParts")
 * into the shared dialogState.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import ru.cybetix.master.domain.Part
import ru.cybetix.master.domain.Repair

/**
 * Visibility depends on the flags: staff controls prices and the billing toggle, editable controls
 * every button, noParts additionally gates the no-parts button, and state.busy disables all
 * buttons while it is set.
 */
@Composable
internal fun LazyItemScope.detailScreenPartsItem(
    parts: List<Part>,
    repair: Repair,
    editable: Boolean,
    dialogState: MutableState<String?>,
    vm: MasterViewModel,
    state: MasterState,
    noParts: Boolean,
    staff: Boolean,
) {
    DetailSection("Использованные запчасти", "${parts.size} позиций") {
        // The header count is parts.size. A part whose billing is neither key is counted there but
        // listed in no group.
        if (parts.isEmpty()) Text("Запчасти ещё не добавлены", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Разделяем по характеру списания (поле billing), а не по цене.
        listOf("SEPARATE" to "Оплачиваются отдельно — входят в итог", "INCLUDED" to "Учтено в прайсе — в итог не входят")
            .forEach { (billing, label) ->
                val group = parts.filter { it.billing == billing }
                // A group's label appears only when at least one part matches, so an empty list
                // falls through to the placeholder alone.
                if (group.isNotEmpty()) {
                    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                    group.forEachIndexed { index, part ->
                        if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        Text(part.nameSnapshot, style = MaterialTheme.typography.bodyLarge)
                        // Цены видны персоналу, а для запчастей, купленных вручную, — всем.
                        val priceLine =
                            if (staff || part.isManual) {
                                // The purchase price wins when present. For example, a null
                                // purchase price, a sale price of 500.0 and a quantity of 2 give a
                                // product of 1000.0, and each number is passed through quantity.
                                val unit = part.unitPurchasePrice ?: part.unitSalePrice
                                " · ${quantity(unit)} ₽ × ${quantity(part.quantity.toDouble())} " +
                                    "= ${quantity(unit * part.quantity.toDouble())} ₽"
                            } else {
                                ""
                            }
                        // For a non-staff viewer of a stock part, priceLine is empty, so only the
                        // quantity and the manual marker can show.
                        Text(
                            "Количество: ${quantity(part.quantity.toDouble())}" +
                                (if (part.isManual) " · куплена вручную" else "") + priceLine,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Переключать характер списания может только персонал в редактируемом ремонте.
                        if (staff && editable) {
                            // Moving a part sends the billing opposite to the group it sits in.
                            TextButton(
                                onClick = { vm.mutate({ togglePartBilling(it, vm, part, billing) }) },
                                modifier = Modifier.testTag("part-billing"),
                                enabled = !state.busy,
                            ) {
                                // The label receives the billing of the group the part currently
                                // sits in.
                                PartBillingLabel(billing)
                            }
                        }
                    }
                }
            }
        // A null, empty or whitespace-only reason shows nothing.
        repair.noPartsReason?.takeIf { it.isNotBlank() }?.let {
            Text("Ремонт без запчастей: $it", color = RepairColors.green, style = MaterialTheme.typography.bodyMedium)
        }
        // Нередактируемый ремонт только показываем.
        if (editable) {
            // Открываем диалог сразу — список запчастей подгрузится в его состояние.
            SecondaryButton(
                "Добавить запчасть со склада",
                { dialogState.value = "part"; vm.catalog("", true) },
                Modifier.fillMaxWidth(),
                enabled = !state.busy,
                icon = AppIcons.inventory,
            )
        }
        // Unlike the stock button, this one loads no catalog. It only sets the dialog key.
        if (editable) {
            SecondaryButton(
                "Своя запчасть (купил сам)",
                { dialogState.value = "manualPart" },
                Modifier.fillMaxWidth().testTag("manual-part"),
                enabled = !state.busy,
                icon = Icons.Outlined.Add,
            )
        }
        // Needs both editable and the caller's noParts flag.
        if (editable && noParts) {
            SecondaryButton(
                "Ремонт без запчастей",
                { dialogState.value = "noParts" },
                Modifier.fillMaxWidth().testTag("no-parts"),
                enabled = !state.busy,
            )
        }
    }
}
