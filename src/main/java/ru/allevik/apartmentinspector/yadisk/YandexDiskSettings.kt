package ru.allevik.apartmentinspector.yadisk

import android.content.Context
import android.content.SharedPreferences

/**
 * Хранилище настроек выгрузки в Яндекс.Диск:
 *  - OAuth-токен, ВВЕДЁННЫЙ ВРУЧНУЮ; хранится зашифрованным в приватных
 *    SharedPreferences приложения;
 *  - базовая папка назначения:
 *      * по умолчанию `DEFAULT_ROOT_PATH` — видимая папка в КОРНЕ диска
 *        (<Диск>/expert-osmotri отчёты/...);
 *      * папка приложения `app:/...` (скоуп `cloud_api:disk.app_folder`).
 * По умолчанию выключено — включается явно. Без токена не выгружаем.
 */
object YandexDiskSettings {

    private const val PREFS = "yandex_disk_sync"
    private const val KEY_ENABLED = "enabled"
    /** Старое хранилище (до перехода на зашифрованное). Используется только для миграции. */
    private const val KEY_TOKEN = "oauth_token"
    /** Токен для фоновой выгрузки в зашифрованном виде. */
    private const val KEY_TOKEN_ENC = "oauth_token_enc"
    private const val KEY_ROOT_PATH = "root_path"

    /** Ключ шифрования токена в AndroidKeyStore (отдельный от ключей облака). */
    private val tokenCipher = KeystoreCipher("yandex_disk_token_key")

    /** Префикс пути к папке приложения Диска (скоуп `cloud_api:disk.app_folder`). */
    const val APP_FOLDER_PREFIX = "app:"

    /** Папка по умолчанию: видимая в корне диска. */
    const val DEFAULT_ROOT_PATH = "/expert-osmotri отчёты"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Выгрузка включена пользователем. */
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * OAuth-токен для фоновой выгрузки. При первом чтении переносит токен старого
     * хранилища в зашифрованное; если перенести не удалось, возвращает старый
     * токен как единственную доступную копию.
     */
    fun token(context: Context): String? {
        val p = prefs(context)
        p.getString(KEY_TOKEN, null)?.let { legacy ->
            if (!setToken(context, legacy)) return legacy
        }
        return p.getString(KEY_TOKEN_ENC, null)?.let(tokenCipher::decrypt)
    }

    /**
     * Сохранить токен в зашифрованном виде; `null` или пустая строка очищают всё.
     * Возвращает `false`, если зашифровать или сохранить не удалось.
     */
    fun setToken(context: Context, token: String?): Boolean {
        val clean = token?.trim()?.takeIf { it.isNotBlank() }
        if (clean == null) {
            clearToken(context)
            return true
        }

        val encrypted = runCatching { tokenCipher.encrypt(clean) }.getOrNull() ?: return false
        return prefs(context)
            .edit()
            .putString(KEY_TOKEN_ENC, encrypted)
            .remove(KEY_TOKEN)
            .commit()
    }

    /** Удалить токен, выключить выгрузку и удалить ключ шифрования. */
    fun clearToken(context: Context) {
        prefs(context)
            .edit()
            .remove(KEY_TOKEN)
            .remove(KEY_TOKEN_ENC)
            .putBoolean(KEY_ENABLED, false)
            .commit()
        tokenCipher.deleteKey()
    }

    /**
     * Базовая папка назначения. По умолчанию `/expert-osmotri отчёты` (видимая папка
     * в корне диска). Для режима папки приложения укажите путь с префиксом `app:`:
     * `app:/Чек-листы осмотра`.
     */
    fun rootPath(context: Context): String =
        prefs(context).getString(KEY_ROOT_PATH, null) ?: DEFAULT_ROOT_PATH

    fun setRootPath(context: Context, path: String) {
        prefs(context).edit().putString(KEY_ROOT_PATH, normalizeRootPath(path)).apply()
    }

    /** Нормализация пути назначения с сохранением `app:` для папки приложения Диска. */
    fun normalizeRootPath(path: String): String {
        val trimmed = path.trim()
        val prefix = if (trimmed.startsWith(APP_FOLDER_PREFIX)) APP_FOLDER_PREFIX else ""
        return prefix + "/" + trimmed.removePrefix(prefix).trim('/')
    }

    /** Токен задан. */
    fun isConfigured(context: Context): Boolean =
        prefs(context).contains(KEY_TOKEN_ENC) || prefs(context).contains(KEY_TOKEN)

    /** Выгрузка должна реально идти: включена И настроена. */
    fun isActive(context: Context): Boolean = isEnabled(context) && isConfigured(context)
}
