/*
 * Renders the app update card as a lazy-list item. It passes updateState, the enabled flag and two
 * remembered actions: one checks now through updates, and one installs using the held context.
 */
package ru.cybetix.master.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.cybetix.master.updates.AppUpdateViewModel
import ru.cybetix.master.updates.UpdateState

internal class UpdateCardItem(
    private val updateState: UpdateState,
    private val updates: AppUpdateViewModel,
    private val context: Context,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AppUpdateCard(
            updateState,
            remember(updates) { updates::checkNow },
            remember(updates, context) { { updates.install(context) } },
            enabled,
        )
    }
}
