package ru.cybetix.master.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.cybetix.master.security.SecurityViewModel
import ru.cybetix.master.updates.AppUpdateViewModel
import ru.cybetix.master.updates.UpdateState

/** Screen of the current tab inside the pull-to-refresh box. */
@Composable
fun BoxScope.MainContent(vm: MasterViewModel, state: MasterState, updates: AppUpdateViewModel?, updateState: UpdateState?, security: SecurityViewModel) {
    val stateDelegate = rememberUpdatedState(state)
    MasterContentBox(vm, updates, updateState, security, stateDelegate)(this)
}

/** Grey placeholders shown while a repair is loading. */
@Composable
fun LoadingSkeleton() {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf(28.dp, 96.dp, 140.dp, 96.dp).forEach { height ->
            Box(Modifier.fillMaxWidth().height(height).clip(MaterialTheme.shapes.medium).background(MaterialTheme.colorScheme.surfaceVariant))
        }
    }
}
