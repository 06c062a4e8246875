/*
 * Renders a card in a lazy list item that reports whether push notifications can reach this
 * device. The caller supplies the permission launcher and two flags: allowedState decides whether
 * the permission prompt is shown, and requestedState chooses between the system permission dialog
 * and the app's notification settings screen. This function only reads the flags, so any update to
 * them comes from outside it.
 */
package ru.cybetix.master.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.cybetix.master.notifications.PushDevices

@Composable
@Suppress("FunctionName")
internal fun LazyItemScope.SurfaceItemContent(
    context: Context,
    state: MasterState,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    allowedState: MutableState<Boolean>,
    requestedState: MutableState<Boolean>,
) {
    Surface(shape = MaterialTheme.shapes.medium) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Branches are checked top to bottom, so a device-side setup gap is reported before
            // the server flag, and the permission prompt appears only when both are in place.
            when {
                !PushDevices.configured(context) -> {
                    Text("Push пока не подключён. История уведомлений доступна; администратору нужно настроить Firebase.")
                }
                !state.pushEnabled -> Text("Отправка Push на сервере пока не включена. История доступна.")
                !allowedState.value -> {
                    Text("Разрешите уведомления, чтобы получать новые назначения при закрытом приложении.")
                    SecondaryButton(
                        text = "Разрешить уведомления",
                        onClick = {
                            if (Build.VERSION.SDK_INT >= 33 && !requestedState.value) {
                                // On API 33 and above, with no earlier request recorded, this
                                // launches the runtime POST_NOTIFICATIONS dialog, and the
                                // launcher's Boolean result reports the grant.
                                launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // Below API 33, or once a request has already been made, this
                                // opens the app's notification settings screen instead, and the
                                // package extra tells it which app to show.
                                context.startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                else -> Text("Уведомления о новых ремонтах разрешены. Непрочитано: ${state.unread}.")
            }
        }
    }
}
