/*
 * Chooses what fills the padded area of the app screen from the current MasterState: either the
 * full QR scanner, or a column with an optional update card, a busy bar and one of the login,
 * detail or main screens. Every branch reads stateDelegate.value when it recomposes, so the screen
 * follows the view model's state, and user actions go back to vm or the update model.
 */
package ru.cybetix.master.ui

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.cybetix.master.security.SecurityViewModel
import ru.cybetix.master.updates.AppUpdateViewModel
import ru.cybetix.master.updates.UpdatePhase
import ru.cybetix.master.updates.UpdateState

/**
 * Opt-in is needed for PullToRefreshBox. When updates or updateState is null, no update card is
 * drawn.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MasterAppPaddedContent(
    padding: PaddingValues,
    scanning: Boolean,
    vm: MasterViewModel,
    view: View,
    stateDelegate: State<MasterState>,
    updates: AppUpdateViewModel?,
    updateState: UpdateState?,
    context: Context,
    canNavigate: Boolean,
    security: SecurityViewModel
) {
    // While scanning, the scanner replaces all content and gets no padding. A scanned value goes
    // to vm.scan, whose callback gives a long-press haptic. A typed number goes to vm.search with
    // null.
    if (scanning) QrScanner(
        stateDelegate.value.operation == "scan",
        stateDelegate.value.scanError,
        BackFromScannerAction(vm),
        ClearScanErrorAction(vm),
        { raw -> vm.scan(raw) { view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) } },
        { number -> vm.search(number, null) },
    ) else Column(Modifier.padding(padding).consumeWindowInsets(padding).imePadding().fillMaxSize()) {
        // The update prompt stays hidden while busy, in the detail view and on tabs 3 and 6.
        updates?.let { model -> updateState?.let { state -> if (state.phase == UpdatePhase.READY && state.showPrompt && !stateDelegate.value.busy && stateDelegate.value.detailId == null && stateDelegate.value.tab != 3 && stateDelegate.value.tab != 6) Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The trailing Unit makes this lambda return Unit whatever install returns.
            AppUpdateCard(state, CheckUpdateNowAction(model), { model.install(context); Unit }, canNavigate, UpdateLaterAction(model))
        }
        } }
        // The bar shows above every screen, login included, whenever busy is true.
        if (stateDelegate.value.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Authentication is checked first, so a detailId set while signed out still shows login.
        if (!stateDelegate.value.authenticated) LoginScreen(vm, stateDelegate.value)
        else if (stateDelegate.value.detailId != null) {
            if (stateDelegate.value.selected != null) DetailScreen(vm, stateDelegate.value)
            else Column(Modifier.padding(16.dp)) {
                // With a detailId but no selected item, an error shows ErrorState whose action
                // closes the detail, and otherwise a skeleton shows.
                stateDelegate.value.error?.let { err -> ErrorState(err, vm::closeDetail) } ?: LoadingSkeleton()
            }
        } else {
            // The pull indicator spins only for the "overview" operation; other busy work shows
            // just the linear bar.
            val pullRefreshing = stateDelegate.value.busy && stateDelegate.value.operation == "overview"
            // A pull during any busy operation starts no new refresh.
            PullToRefreshBox(pullRefreshing, { if (!stateDelegate.value.busy) vm.refresh() }, Modifier.fillMaxSize()) { MainContent(vm, stateDelegate.value, updates, updateState, security) }
        }
    }
}
