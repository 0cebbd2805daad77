/*
 * Collects the server address, login and password, and checks that none of them is blank. It then
 * calls the cloud manager's login on a coroutine tied to this screen and shows the failure message
 * if the returned result fails. Address and login start from the last login and are kept with
 * rememberSaveable; the password, busy flag and error live only in plain remember. A card warns
 * when the cloud manager reports held changes from an earlier login.
 */
package ru.allevik.apartmentinspector.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.allevik.apartmentinspector.cloud.CloudManager

/**
 * Вход на сервер компании: адрес, логин и пароль. Адрес и логин прошлого входа подставлены.
 * После успешного входа MainActivity сама переключается по сеансу облака.
 */
@Composable
fun LoginScreen(cloud: CloudManager) {
    // This scope is cancelled when the screen leaves composition, which also cancels a login that
    // is still running.
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the edited address across configuration changes; the last-used value
    // only seeds the first composition.
    var serverUrl by rememberSaveable { mutableStateOf(cloud.lastServerUrl().orEmpty()) }
    var username by rememberSaveable { mutableStateOf(cloud.lastUsername().orEmpty()) }
    // Пароль не попадает в сохранённое состояние.
    var password by remember { mutableStateOf("") }
    // busy disables the button while a login runs, so one press cannot start a second request.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Collected as state, so the warning card appears or disappears as soon as heldChanges
    // changes.
    val held by cloud.heldChanges.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Вход", style = MaterialTheme.typography.headlineSmall)
        if (held) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                Text(
                    "На устройстве остались неотправленные изменения прошлого входа. Войдите в тот же " +
                        "аккаунт, чтобы отправить их; вход в аккаунт другой компании их удалит.",
                    Modifier.padding(12.dp)
                )
            }
        }
        OutlinedTextField(
            value = serverUrl,
            onValueChange = { serverUrl = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Адрес сервера") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
        )
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Логин") }
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Пароль") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        // Local copy: a delegated state var is not smart-cast.
        val message = error
        if (message != null) {
            Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Button(
            onClick = {
                error = when {
                    serverUrl.isBlank() -> "Укажите адрес сервера"
                    username.isBlank() -> "Укажите логин"
                    password.isBlank() -> "Укажите пароль"
                    else -> null
                }
                if (error == null) {
                    busy = true
                    scope.launch {
                        // login returns a Result. On failure its exception message is shown, or a
                        // generic text if the exception has none; on success nothing changes here.
                        cloud.login(serverUrl, username, password)
                            .onFailure { error = it.message ?: "Не удалось войти" }
                        // Reset after either outcome, so the button is enabled again after a
                        // failure.
                        busy = false
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (busy) "Вход…" else "Войти")
        }
    }
}
