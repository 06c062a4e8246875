/*
 * Shows a full-width QR scan button, at least 56 dp tall, that switches the view model to tab 2
 * and is disabled while the state is busy.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DashboardScanItem(vm: MasterViewModel, state: MasterState) {
    PrimaryButton("Сканировать QR", { vm.tab(2) }, Modifier.fillMaxWidth().heightIn(min = 56.dp), !state.busy, AppIcons.qr)
}
