/*
 * Renders the settings screen for automatic upload of reports to Yandex.Disk and keeps its fields
 * in sync with YandexDiskSettings. The switch writes its value straight away. The Save button runs
 * the local persist function, which stores the folder path and, if one was typed, a new token. The
 * connection test runs testConnection in a coroutine and saves the same values only if the test
 * succeeds. The local state flags configured, enabled and test are refreshed by hand after each
 * write, so they stay consistent with what was stored.
 */
package ru.allevik.apartmentinspector.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.allevik.apartmentinspector.yadisk.YandexDiskSettings

/**
 * Настройки авто-выгрузки отчётов на Яндекс.Диск. Токен шифруется; UI работает только с «замаскированным»
 * значением и никогда не показывает сам секрет; выключатель требует, чтобы токен был сохранён.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YandexDiskSyncScreen(
    onBack: () -> Unit
) {
    // Every YandexDiskSettings call below receives this context, so reads and writes go to the
    // same storage.
    val context = LocalContext.current
    // The connection test is launched in this scope, which belongs to the composition and is
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()

    // Uses rememberSaveable, so the switch position survives activity recreation. It is read from
    // settings only on first composition.
    var enabled by rememberSaveable { mutableStateOf(YandexDiskSettings.isEnabled(context)) }
    // Plain remember, not rememberSaveable, so typed token text is not kept in saved instance
    // state and is lost on recreation.
    var tokenInput by remember { mutableStateOf("") } // только ввод нового токена; существующий не показываем
    // Read once here. It is recomputed only in persist, set to false by Clear and set to true
    // after a successful test. It gates the switch, the Clear button and part of the test button's
    // enabled condition.
    var configured by remember { mutableStateOf(YandexDiskSettings.isConfigured(context)) }
    var rootPath by rememberSaveable { mutableStateOf(YandexDiskSettings.rootPath(context)) }
    // Drives the status line under the test button. Clear resets it to Idle.
    var test by remember { mutableStateOf<YandexTestState>(YandexTestState.Idle) }
    // Holds only token-encryption failures. Connection-test failures are shown through test
    // instead.
    var error by remember { mutableStateOf<String?>(null) }

    // Сохраняет путь и, если введён, новый токен
    fun persist() {
        // The path is saved even when no token was entered, so Save also works for changing the
        // folder alone.
        YandexDiskSettings.setRootPath(context, rootPath)
        rootPath =
            YandexDiskSettings.rootPath(context) // отразить нормализованный результат
        // With a blank token, persist stops here, so error and configured keep their previous
        // values.
        if (tokenInput.isBlank()) return
        // setToken reports with a Boolean whether the token could be encrypted and stored.
        if (YandexDiskSettings.setToken(context, tokenInput)) {
            tokenInput = ""
            error = null
        } else {
            // On failure the typed token is kept in the field, so the user can press Save again
            // without retyping it.
            error = "Не удалось зашифровать токен — он не сохранён"
        }
        // Runs on both the success and failure branches. After a failed save it can stay false,
        // which keeps the switch disabled.
        configured = YandexDiskSettings.isConfigured(context)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Яндекс.Диск") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("Назад") }
                }
            )
        }
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A static description of what the feature does; it has no state.
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("Что это даёт", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Завершённые отчёты (PDF и Excel) автоматически выгружаются в папку Яндекс.Диска. " +
                            "Файлы в телефоне не сносятся — только копия на Диске."
                    )
                }
            }

            // Step-by-step text for getting a token; it is fixed text and reads no state.
            Card(
                modifier = Modifier.padding(top = 8.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("Как получить OAuth-токен:", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "1. Зайдите на oauth.yandex.ru (или Яндекс.Диск → Настройки → Интеграции → Токен).\n" +
                            "2. Мои приложения → Создайте или откройте своё.\n" +
                            "3. Права доступа: disk (управление Яндекс.Диском) + yadisk.info (информация об аккаунте).\n" +
                            "4. Callback URI: https://oauth.yandex.ru/verification_code\n" +
                            "5. Скопируйте полученный токен и вставьте ниже."
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Отправлять отчёты на Яндекс.Диск", style = MaterialTheme.typography.bodyMedium)
                // Disabled while no token is configured. Each toggle is written to settings
                // immediately and does not wait for Save.
                Switch(
                    checked = enabled,
                    onCheckedChange = { value ->
                        enabled = value
                        YandexDiskSettings.setEnabled(context, value)
                    },
                    enabled = configured
                )
            }

            // Shown exactly when the switch above is disabled, to explain why it cannot be turned
            // on.
            if (!configured) {
                Text(
                    "Сначала вставьте и сохраните OAuth-токен ниже",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }

            // Папка на Диске
            Text(
                "Папка на Диске",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 20.dp, bottom = 4.dp)
            )
            // Edits change only local state. The path reaches settings only through Save or a
            // successful connection test.
            OutlinedTextField(
                value = rootPath,
                onValueChange = { rootPath = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Путь") }
            )

            // OAuth-токен
            Text(
                "OAuth-токен",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 20.dp, bottom = 4.dp)
            )
            // The stored token is never read into this field; this line only says that one exists.
            if (configured) {
                Text(
                    "Токен сохранён в зашифрованном виде. Чтобы заменить — вставьте новый.",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }
            // The password transformation and password keyboard hide the typed value, and
            // autocorrect is turned off so the token is not altered.
            OutlinedTextField(
                value = tokenInput,
                onValueChange = { tokenInput = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                label = { Text(if (configured) "Новый токен" else "Токен (OAuth)") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    autoCorrect = false
                )
            )

            // The !! below is safe in practice, because the check and the read use the same state
            // value within one composition.
            if (error != null) {
                Text(
                    error!!,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both the path and any typed token are written only through persist.
                Button(
                    onClick = {
                        persist()
                    }
                ) {
                    Text("Сохранить", maxLines = 1)
                }
                if (configured) {
                    // setToken with null removes the stored token. The local flags are reset so
                    // the switch is disabled and turned off and the old test result disappears.
                    OutlinedButton(
                        onClick = {
                            YandexDiskSettings.setToken(context, null)
                            tokenInput = ""
                            configured = false
                            enabled = false
                            test = YandexTestState.Idle
                        }
                    ) {
                        Text("Очистить", maxLines = 1)
                    }
                }
            }

            // Enabled only when no test is already running and there is a token to try, either
            // stored or typed. For example, configured false with a blank field disables the
            // button.
            Button(
                onClick = {
                    error = null
                    test = YandexTestState.Loading
                    scope.launch {
                        // A typed token takes priority over the stored one. If neither exists, an
                        // empty string is passed. testConnection returning null is treated as
                        // success; any other string is treated as the error text.
                        val message = testConnection(
                            token = if (tokenInput.isNotBlank()) tokenInput else YandexDiskSettings.token(
                                context
                            )
                                ?: "",
                            rootPath = rootPath
                        )
                        // These steps run after the suspend call returns, so they use the state
                        // values current at that moment rather than those from when the button was
                        // pressed.
                        if (message == null) {
                            test = YandexTestState.Success
                            configured = true
                            // The path is saved and then read back, just as in persist, so the
                            // field shows the stored form.
                            YandexDiskSettings.setRootPath(context, rootPath)
                            rootPath = YandexDiskSettings.rootPath(context)
                            // A typed token is stored only after it has passed the test, and the
                            // field is cleared whether or not storing succeeds.
                            if (tokenInput.isNotBlank()) {
                                val stored = YandexDiskSettings.setToken(context, tokenInput)
                                tokenInput = ""
                                if (!stored) error = "Не удалось зашифровать токен — он не сохранён"
                            }
                        } else {
                            // The returned message is kept inside the state and shown in the when
                            // block below.
                            test = YandexTestState.Error(message)
                        }
                    }
                },
                modifier = Modifier.padding(top = 20.dp),
                enabled = test != YandexTestState.Loading && (configured || tokenInput.isNotBlank())
            ) {
                Text("Проверить подключение", maxLines = 1)
            }

            // The value is bound to s so the Error branch can read message through a smart cast.
            when (val s = test) {
                YandexTestState.Loading -> Text(
                    "Проверка…",
                    Modifier.padding(top = 8.dp)
                )

                YandexTestState.Success -> Text(
                    "Подключение работает",
                    Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.primary
                )

                is YandexTestState.Error -> Text(
                    s.message,
                    Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error
                )

                // In the Idle state, nothing is shown under the button.
                YandexTestState.Idle -> Unit
            }

            // Closing help text, rendered the same way regardless of state.
            Card(
                modifier = Modifier.padding(top = 24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("Справка", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("• OAuth-токен хранится только на устройстве в зашифрованном виде.")
                    Text("• Через токен мы читаем информацию о диске и загружаем файлы.")
                    Text("• Отчёт без завершения тоже выгружается — можно ревьюить с любого устройства.")
                }
            }
        }
    }
}
