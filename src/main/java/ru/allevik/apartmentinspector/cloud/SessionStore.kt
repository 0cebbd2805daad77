package ru.allevik.apartmentinspector.cloud

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import ru.allevik.apartmentinspector.yadisk.KeystoreCipher
import java.util.UUID

class SessionStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val cipher = KeystoreCipher("cloud_session_key")
    // Отдельный ключ Keystore для ключа устройства.
    private val deviceCipher = KeystoreCipher("cloud_device_key")

    fun load(): CloudSession? {
        val encrypted = prefs.getString(KEY_TOKEN, null) ?: return null
        val token = cipher.decrypt(encrypted) ?: return null // ключ пропал → сессия недействительна
        // A stored 0 means no subscription date and a stored -1 means no limit or count. A real
        // limit or count of 0 therefore loads as 0, not null.
        return CloudSession(
            serverUrl = prefs.getString(KEY_SERVER, null) ?: return null,
            token = token,
            username = prefs.getString(KEY_USERNAME, null) ?: return null,
            displayName = prefs.getString(KEY_DISPLAY_NAME, null) ?: "",
            company = prefs.getString(KEY_COMPANY, null) ?: "",
            templates = DocTemplate.fromKeys(readKeys(prefs.getString(KEY_TEMPLATES, null))),
            demo = prefs.getBoolean(KEY_DEMO, false),
            subscriptionUntil = prefs.getLong(KEY_SUBSCRIPTION, 0).takeIf { it > 0 },
            inspectionLimit = prefs.getInt(KEY_LIMIT, -1).takeIf { it >= 0 },
            inspectionsLeft = prefs.getInt(KEY_LEFT, -1).takeIf { it >= 0 },
        )
    }

    // commit(), а не apply(): все поля сессии записываются одной синхронной фиксацией.
    fun save(session: CloudSession): Boolean {
        // An encryption failure returns false before anything is written, so the previously stored
        // session stays untouched.
        val encryptedToken = runCatching { cipher.encrypt(session.token) }.getOrNull() ?: return false
        val written = prefs.edit()
            .putString(KEY_SERVER, session.serverUrl)
            .putString(KEY_TOKEN, encryptedToken)
            .putString(KEY_USERNAME, session.username)
            .putString(KEY_DISPLAY_NAME, session.displayName)
            .putString(KEY_COMPANY, session.company)
            .putString(KEY_TEMPLATES, JSONArray(session.templates.map { it.key }).toString())
            .putBoolean(KEY_DEMO, session.demo)
            .putLong(KEY_SUBSCRIPTION, session.subscriptionUntil ?: 0)
            .putInt(KEY_LIMIT, session.inspectionLimit ?: -1)
            .putInt(KEY_LEFT, session.inspectionsLeft ?: -1)
            .commit()
        return written
    }

    fun clear() {
        // Ключ устройства переносится под собственный ключ, пока ключ токена ещё существует.
        deviceKey()
        // KEY_SERVER, both device-key entries, the hold marks and the last username are not
        // removed here, so they survive a sign-out.
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USERNAME)
            .remove(KEY_DISPLAY_NAME)
            .remove(KEY_COMPANY)
            .remove(KEY_TEMPLATES)
            .remove(KEY_DEMO)
            .remove(KEY_SUBSCRIPTION)
            .remove(KEY_LIMIT)
            .remove(KEY_LEFT)
            .commit()
        // Ключ токена удаляется вместе с токеном.
        cipher.deleteKey()
    }

    /** Ключ устройства для сверки при регистрации. */
    fun deviceKey(): String {
        // Сначала — значение, зашифрованное отдельным ключом устройства.
        val sealed = prefs.getString(KEY_DEVICE_KEY, null)
        if (sealed != null) deviceCipher.decrypt(sealed)?.let { return it }
        // Иначе — прежнее значение, зашифрованное ключом токена, либо новый UUID.
        val legacy = prefs.getString(KEY_DEVICE, null)
        // If the token key is already gone, decrypt yields null and a fresh UUID replaces the old
        // device key.
        val migrated = legacy?.let(cipher::decrypt) ?: UUID.randomUUID().toString()
        // Значение перезаписывается под ключом устройства; сбой записи не мешает его вернуть.
        runCatching {
            prefs.edit().putString(KEY_DEVICE_KEY, deviceCipher.encrypt(migrated)).remove(KEY_DEVICE).commit()
        }
        return migrated
    }

    /** Помечает локальные данные как удерживаемые за учётной записью [account]. */
    fun holdLocalData(account: String, now: Long = System.currentTimeMillis()) {
        prefs.edit().putString(KEY_HELD_ACCOUNT, account).putLong(KEY_HELD_AT, now).commit()
    }

    /** (аккаунт, момент удержания) либо null, если локальные данные свободны для нового входа. */
    fun heldLocalData(): Pair<String, Long>? {
        val account = prefs.getString(KEY_HELD_ACCOUNT, null) ?: return null
        // A hold mark written without a time reads back as 0.
        return account to prefs.getLong(KEY_HELD_AT, 0L)
    }

    fun releaseLocalData() {
        prefs.edit().remove(KEY_HELD_ACCOUNT).remove(KEY_HELD_AT).commit()
    }

    /** Адрес сервера прошлого входа; сохраняется и после clear(). */
    fun lastServerUrl(): String? = prefs.getString(KEY_SERVER, null)

    /** Логин прошлого входа; хранится отдельным ключом и переживает clear(). */
    fun lastUsername(): String? = prefs.getString(KEY_LAST_USERNAME, null)

    fun rememberUsername(username: String) {
        // Unlike the other writes in this class, this one is asynchronous via apply().
        prefs.edit().putString(KEY_LAST_USERNAME, username).apply()
    }

    /**
     * Missing or malformed JSON gives an empty list, so the session loads with no templates and no
     * allowed formats.
     */
    private fun readKeys(json: String?): List<String> = runCatching {
        val array = org.json.JSONArray(json ?: "[]")
        List(array.length()) { array.getString(it) }
    }.getOrDefault(emptyList())

    companion object {
        const val PREFS = "cloud_session"
        private const val KEY_SERVER = "server_url"
        private const val KEY_TOKEN = "token_enc"
        private const val KEY_USERNAME = "username"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_COMPANY = "company"
        private const val KEY_TEMPLATES = "templates"
        private const val KEY_DEMO = "demo"
        private const val KEY_SUBSCRIPTION = "subscription_until"
        private const val KEY_LIMIT = "inspection_limit"
        private const val KEY_LEFT = "inspections_left"
        private const val KEY_DEVICE = "device_key"     // прежнее, шифровалось ключом токена
        private const val KEY_DEVICE_KEY = "device_key_v2"
        private const val KEY_HELD_ACCOUNT = "held_account"
        private const val KEY_HELD_AT = "held_at"
        private const val KEY_LAST_USERNAME = "last_username"
    }
}
