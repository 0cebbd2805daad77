package ru.allevik.apartmentinspector.ui.auth

import android.app.Application
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Замок приложения: биометрия или блокировка экрана устройства (PIN, графический ключ, пароль).
 * Включённый замок закрывается при уходе приложения в фон и открывается успешной проверкой.
 */
class AppLock(private val app: Application) {

    private val prefs = app.getSharedPreferences("app_lock", Context.MODE_PRIVATE)

    private val _available = MutableStateFlow(checkAvailable())
    /** На устройстве настроена биометрия или блокировка экрана. */
    val available: StateFlow<Boolean> = _available.asStateFlow()

    private val _enabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, false))
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _unlocked = MutableStateFlow(!_enabled.value)
    val unlocked: StateFlow<Boolean> = _unlocked.asStateFlow()

    /** Следующий уход в фон вызван самим приложением (камера, галерея) и не закрывает замок. */
    @Volatile
    private var skipNextLock = false

    /** Замок включён пользователем; выключение сразу открывает приложение. */
    var isEnabled: Boolean
        get() = _enabled.value
        set(value) {
            prefs.edit().putBoolean(KEY_ENABLED, value).apply()
            _enabled.value = value
            if (!value) _unlocked.value = true
        }

    /** Вызывать перед запуском камеры или галереи: возврат из них не должен запирать приложение. */
    fun suppressNextLock() {
        skipNextLock = true
    }

    /** Приложение ушло в фон: закрыть замок, если он включён. */
    fun lock() {
        if (skipNextLock) {
            skipNextLock = false
            return
        }
        if (isEnabled) _unlocked.value = false
    }

    /**
     * Приложение снова на переднем плане: перечитать, доступна ли проверка. Если защиту
     * экрана на устройстве сняли, открыть замок — иначе из него не выйти.
     */
    fun onForeground() {
        _available.value = checkAvailable()
        if (!_available.value) _unlocked.value = true
    }

    /** Показать проверку; успех открывает замок и затем вызывает [onSuccess]. */
    fun prompt(activity: FragmentActivity, title: String, onSuccess: () -> Unit) {
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                _unlocked.value = true
                onSuccess()
            }
        }
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
    }

    private fun checkAvailable(): Boolean =
        BiometricManager.from(app).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    private companion object {
        const val KEY_ENABLED = "enabled"
        const val AUTHENTICATORS = BIOMETRIC_WEAK or DEVICE_CREDENTIAL
    }
}
