/*
 * Renders a full-width button, test tag "intake-story", whose click only sets the caller's
 * showStory flag to true, never back to false; it is disabled while the state is busy.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun LazyItemScope.NewRepairStoryButton(showStory: MutableState<Boolean>, state: MasterState) {
    SecondaryButton(
        "Заполнить по рассказу",
        { showStory.value = true },
        Modifier.fillMaxWidth().testTag("intake-story"),
        !state.busy,
        AppIcons.sparkles
    )
}
