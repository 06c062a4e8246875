/*
 * Shows a repair's stored comment or a muted placeholder, and, when editable, a draft field with a
 * save button. The draft lives in the caller-owned commentState; saving hands it to vm.mutate with
 * a lambda that empties it.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import ru.cybetix.master.domain.Repair

internal class CommentSectionItem(
    private val repair: Repair,
    private val editable: Boolean,
    private val state: MasterState,
    private val commentState: MutableState<String>,
    private val vm: MasterViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A null, empty or whitespace-only comment shows the placeholder instead.
        val text = repair.comment?.takeIf(String::isNotBlank) ?: "Комментариев пока нет"
        DetailSection("Комментарии") {
            // The colour uses the same blank test, so only the placeholder is muted.
            Text(
                text,
                color = if (repair.comment.isNullOrBlank()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
            )
            if (editable) {
                // Each edit is truncated to 3000 characters, so a longer paste keeps only its
                // first 3000.
                OutlinedTextField(
                    value = commentState.value,
                    onValueChange = { commentState.value = it.take(3000) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = { Text("Комментарий") },
                    minLines = 2,
                    maxLines = 5
                )
                // Enabled only when not busy and the draft has non-whitespace text.
                SecondaryButton(
                    "Сохранить комментарий",
                    {
                        // The text is taken at click time, not when the mutation runs
                        val newComment = commentState.value
                        // Clearing the draft disables the button again.
                        vm.mutate({ vm.repository.comment(it, newComment) }, { commentState.value = "" })
                    },
                    Modifier.fillMaxWidth(),
                    !state.busy && commentState.value.isNotBlank()
                )
            }
        }
    }
}
