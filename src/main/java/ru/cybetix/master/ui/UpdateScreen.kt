package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.cybetix.master.updates.AppUpdateViewModel
import ru.cybetix.master.updates.UpdateState

/**
 * The app-update tab: the update card for the current state. Shows nothing until both the update
 * model and its state are available.
 */
@Composable
fun UpdateScreen(updates: AppUpdateViewModel?, state: UpdateState?, enabled: Boolean) {
    val context = LocalContext.current
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With either value null the list stays empty. The fixed key keeps the card as the same
        // item across state changes.
        if (updates != null && state != null) item("update") { UpdateCardItem(state, updates, context, enabled)(this) }
    }
}
