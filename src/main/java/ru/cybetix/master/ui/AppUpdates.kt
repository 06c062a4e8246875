/*
 * Draws a card that shows the app's update status from an UpdateState and offers the action that
 * fits its phase. The phase picks the title, the default message, whether a progress bar shows,
 * and which button appears. The card holds no state: every button only calls back to the caller,
 * which must supply the new state to redraw it.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.cybetix.master.updates.UpdatePhase
import ru.cybetix.master.updates.UpdateState

/**
 * The enabled flag greys out the install, retry and check buttons, but not the "Later" button.
 */
@Composable
fun AppUpdateCard(
    state: UpdateState,
    onCheck: () -> Unit,
    onInstall: () -> Unit,
    enabled: Boolean,
    onLater: (() -> Unit)? = null
) {
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            val title = when (state.phase) {
                UpdatePhase.READY -> "Обновление ${state.release?.version} готово"
                // PAUSED shares the downloading title, so a paused download still reads as a live
                // percentage.
                UpdatePhase.DOWNLOADING, UpdatePhase.PAUSED -> "Скачиваем обновление: ${state.progress}%"
                UpdatePhase.VERIFYING -> "Проверяем обновление…"
                UpdatePhase.CHECKING -> "Проверяем новую версию…"
                else -> "Обновление приложения"
            }
            Text(title, style = MaterialTheme.typography.titleMedium)
            // A non-null state.message always replaces the phase text; PAUSED has no text of its
            // own and falls to the default line.
            Text(state.message ?: when (state.phase) {
                UpdatePhase.READY -> "После установки сохранится ваш вход и данные. Android попросит подтвердить обновление."
                UpdatePhase.DOWNLOADING -> "Можно продолжать работать. Загрузка идёт в фоне."
                UpdatePhase.VERIFYING, UpdatePhase.CHECKING -> "Это займёт немного времени."
                else -> "Новые версии проверяются и скачиваются автоматически при открытии приложения."
            }, style = MaterialTheme.typography.bodyMedium)
            if (state.phase == UpdatePhase.DOWNLOADING || state.phase == UpdatePhase.PAUSED) {
                // Progress is a percentage scaled to the 0–1 range the indicator expects, so 45
                // becomes 0.45.
                LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth())
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // CHECKING, VERIFYING, DOWNLOADING and PAUSED show no action button, so nothing
                // can be started while work is running.
                when (state.phase) {
                    UpdatePhase.READY -> Button(onClick = onInstall, enabled = enabled) { Text("Обновить сейчас") }
                    UpdatePhase.ERROR -> Button(onClick = onCheck, enabled = enabled) { Text("Повторить") }
                    UpdatePhase.IDLE, UpdatePhase.CURRENT -> TextButton(onClick = onCheck, enabled = enabled) { Text("Проверить") }
                    else -> Unit
                }
                // "Later" appears only in READY and only if the caller passes onLater.
                if (onLater != null && state.phase == UpdatePhase.READY) TextButton(onClick = onLater) { Text("Позже") }
            }
        }
    }
}
