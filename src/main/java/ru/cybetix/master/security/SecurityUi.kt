/*
 * Renders the app-lock and fingerprint-login UI from the state flow of SecurityViewModel and
 * forwards every user action back to it. SecurityDialogs picks overlays from the flags locked,
 * managing, offer, busy and message. The lock screen also reads the master session from
 * MasterViewModel. All other overlays are composed only while not locked, so the lock always wins.
 * A message is shown in only one place at a time: on the lock screen, in the device list, or in
 * the status alert. SecuritySection is an inline settings block whose buttons start these flows,
 * and it hides its own message while the device dialog is showing.
 */
package ru.cybetix.master.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import ru.cybetix.master.ui.MasterViewModel
import ru.cybetix.master.ui.RepairTheme
import ru.cybetix.master.ui.SecondaryButton
import ru.cybetix.master.ui.SectionHeader
import ru.cybetix.master.ui.formatInstant

@Composable
fun SecurityDialogs(security: SecurityViewModel, vm: MasterViewModel) {
    // Both flows are collected as Compose state, so any change in either view model recomposes
    // this function and re-evaluates which overlays appear.
    val state by security.state.collectAsState()
    val masterState by vm.state.collectAsState()

    // The remembered pin belongs to this branch, so it is dropped when locked turns false and a
    // later lock starts with an empty field.
    if (state.locked) {
        // The typed PIN stays in composition only and is cleared once submitted.
        var pin by remember { mutableStateOf("") }
        // Full-screen lock that cannot be dismissed and is hidden from screenshots
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                securePolicy = SecureFlagPolicy.SecureOn,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            RepairTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // The column scrolls so the PIN field and buttons stay reachable when the
                    // content is taller than the visible area.
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("CybeTix заблокирован", style = MaterialTheme.typography.headlineSmall)
                        Text("Подтвердите владельца экрана, чтобы продолжить.")
                        // Messages set while locked (and a failed PIN login) are shown here, since
                        // no other dialog is drawn over the lock.
                        (state.message ?: masterState.error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // Biometric unlock is offered only while not switched to PIN and a master
                        // session exists. Otherwise only the PIN path below is shown.
                        if (!state.pin && masterState.authenticated) {
                            // This button is disabled while a check is running. Its label switches
                            // to the progress text until busy clears.
                            Button(
                                onClick = { security.requestBiometric() },
                                enabled = !state.busy,
                                modifier = Modifier.fillMaxWidth()
                            ) { Text(if (state.busy) "Проверка..." else "Разблокировать") }
                        }
                        Text("PIN-код мастера")
                        // The field is disabled while busy, so the PIN cannot be edited during a
                        // check.
                        OutlinedTextField(
                            value = pin,
                            onValueChange = { pin = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            enabled = !state.busy,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                        )
                        // Without a master session this button acts as a login and stays enabled
                        // even with an empty PIN. With a session, a non-blank PIN is required. For
                        // example, authenticated = true with pin "  " disables it, while
                        // authenticated = false with pin "" enables it. The typed PIN is cleared
                        // right after the call, whatever the result.
                        Button(
                            onClick = { security.unlockWithPin(pin); pin = "" },
                            enabled = !state.busy && (!masterState.authenticated || pin.isNotBlank()),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The branch order makes busy override the session-based label.
                            Text(
                                when {
                                    state.busy -> "Проверка..."
                                    masterState.authenticated -> "Разблокировать PIN"
                                    else -> "Войти в CybeTix"
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // This status alert appears only when the lock, offer and device-list overlays are all absent
    // and there is something to show. For example, busy = true with message = null gives the
    // waiting title, no button and no way to dismiss.
    if (!state.locked && !state.managing && !state.offer && (state.busy || state.message != null)) {
        RepairTheme {
            // While busy, back press and outside taps do nothing, so the wait cannot be cancelled
            // from here.
            AlertDialog(
                onDismissRequest = { if (!state.busy) security.dismissMessage() },
                confirmButton = {
                    if (state.message != null) {
                        TextButton(onClick = security::dismissMessage) { Text("Закрыть") }
                    }
                },
                title = { Text(if (state.busy) "Ожидание подтверждения" else "Вход по отпечатку") },
                text = { state.message?.let { Text(it) } }
            )
        }
    }

    // Confirming requests biometrics with enable = true. Both "later" and dismissal call
    // dismissOffer. While offer is set, the status alert above stays hidden.
    if (state.offer && !state.locked) {
        RepairTheme {
            AlertDialog(
                onDismissRequest = security::dismissOffer,
                confirmButton = { TextButton(onClick = { security.requestBiometric(enable = true) }) { Text("Включить") } },
                dismissButton = { TextButton(onClick = security::dismissOffer) { Text("Позже") } },
                icon = { Icon(Icons.Filled.Fingerprint, null) },
                title = { Text("Включить вход по отпечатку") },
                text = { Text("Ускорит вход в это приложение. PIN останется резервным способом и не обходит серверную авторизацию.") }
            )
        }
    }

    // The device-list dialog shows busy and error state inside itself, which is why the status
    // alert excludes managing. It closes only through dismissManage.
    if (state.managing && !state.locked) {
        RepairTheme {
            AlertDialog(
                onDismissRequest = security::dismissManage,
                confirmButton = {
                    TextButton(onClick = security::dismissManage) { Text("Готово") }
                },
                title = { Text("Подтверждённые устройства") },
                text = {
                    val devices = state.devices
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Order matters: loading wins over an error message, which wins over the
                        // list.
                        when {
                            state.busy -> Text("Загрузка...")
                            // This branch is reached only when message is non-null, so the error
                            // replaces the list instead of sitting above it.
                            state.message != null -> Text(state.message.orEmpty(), color = MaterialTheme.colorScheme.error)
                            devices.isEmpty() -> Text("Подтверждённых устройств нет.")
                            else -> devices.forEach { device ->
                                Text("${device.name} · созд. ${formatInstant(device.createdAt)} · исп. ${formatInstant(device.lastUsedAt)}")
                                // Each device row gets its own revoke action keyed by device.id.
                                SecondaryButton("Отозвать", { security.revoke(device.id) }, Modifier.fillMaxWidth(), !state.busy)
                            }
                        }
                    }
                }
            )
        }
    }
}

/**
 * The blocked flag disables every action in the section, together with busy, without hiding the
 * buttons.
 */
@Composable
fun SecuritySection(security: SecurityViewModel, blocked: Boolean) {
    val state by security.state.collectAsState()
    // This flag is local UI state, so the view model's disable runs only after the user confirms
    // in the dialog below.
    var confirmDisable by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        SectionHeader("Безопасность")
        Text("Вход по отпечатку: ${if (state.enabled) "включён" else "выключен"}")
        if (state.enabled) Text("Это устройство: ${state.deviceName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Exactly one of the enable or disable buttons is shown, chosen by state.enabled. Enabling
        // goes through the offer dialog in SecurityDialogs.
        if (state.enabled) {
            SecondaryButton(
                "Отключить вход по отпечатку",
                { confirmDisable = true },
                Modifier.fillMaxWidth(),
                !blocked && !state.busy
            )
        } else {
            SecondaryButton("Включить вход по отпечатку", security::enableOffer, Modifier.fillMaxWidth(), !blocked && !state.busy)
        }
        // Opens the device-list dialog in SecurityDialogs via the managing flag.
        SecondaryButton("Мои устройства", security::manage, Modifier.fillMaxWidth(), !blocked && !state.busy)
        // Locking sets the state that makes SecurityDialogs show the full-screen lock.
        SecondaryButton("Заблокировать приложение", security::lock, Modifier.fillMaxWidth(), !blocked && !state.busy)
        // The message is suppressed while managing because the device dialog already shows it as
        // its error line.
        if (!state.managing) state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    // Every button and dismissal clears confirmDisable first. Only "Отключить" then calls disable.
    if (confirmDisable) {
        AlertDialog(
            onDismissRequest = { confirmDisable = false },
            confirmButton = {
                TextButton(onClick = { confirmDisable = false; security.disable() }) { Text("Отключить") }
            },
            dismissButton = { TextButton(onClick = { confirmDisable = false }) { Text("Оставить") } },
            title = { Text("Отключить отпечаток?") },
            text = { Text("Этот device credential будет отозван. Вход продолжит работать по паролю мастера.") }
        )
    }
}
