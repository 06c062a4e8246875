package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Sign-in: masters enter their PIN, administrators and owners their login and password. */
@Composable
fun LoginScreen(vm: MasterViewModel, state: MasterState) {
    var staff by rememberSaveable { mutableStateOf(false) }
    // Secrets are kept in composition only, never in saved state.
    var pin by remember { mutableStateOf("") }
    var login by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("CybeTix Мастер", style = MaterialTheme.typography.headlineMedium)
        Text(if (staff) "Вход для администратора" else "Введите PIN-код мастера", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (staff) {
            OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth().testTag("login"), label = { Text("Логин") }, singleLine = true)
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth().testTag("password"), label = { Text("Пароль") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
        } else {
            OutlinedTextField(
                pin, { value -> pin = value.filter { it.isDigit() }.take(8) }, Modifier.fillMaxWidth().testTag("pin"), label = { Text("PIN") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        PrimaryButton(
            if (state.busy) "Входим…" else "Войти",
            { if (staff) vm.loginAdmin(login.trim(), password) else vm.login(pin) },
            Modifier.fillMaxWidth().testTag("login-submit"),
            !state.busy && if (staff) login.isNotBlank() && password.isNotEmpty() else pin.isNotEmpty(),
        )
        TextButton({ staff = !staff }, enabled = !state.busy) { Text(if (staff) "Я мастер — войти по PIN" else "Вход для администратора") }
    }
}
