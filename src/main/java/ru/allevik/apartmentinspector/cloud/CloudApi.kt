package ru.allevik.apartmentinspector.cloud

import java.io.File
import java.io.IOException
import java.net.HttpRetryException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 * Протокол облака компании: REST поверх JSON (UTF-8), все пути под `<адрес>/api/v1`,
 * заголовок `Authorization: Bearer <токен>`, если токен есть.
 *   POST auth/login  {username, password, deviceLabel, deviceKey} → {token, user}
 *   POST auth/logout                                           → 204 (токен отозван)
 *   GET  me                                                    → user
 *   POST inspections/reserve {count}                           → {granted}  (не больше пула компании)
 *   POST sync/push {changes: [change]}                         → 204 (повтор пакета безвреден)
 *   GET  sync/pull?cursor=N  → {changes: [change + seq], next: seq последнего, more}
 *   HEAD|GET|PUT objects/{объект}/files/{sha256}               → файл фото (PUT проверяет sha)
 *   PUT  objects/{объект}/documents/{имя}?sha=…                → файл отчёта
 * user = {username, displayName, company, templates: [ключ DocTemplate], demo, subscriptionUntil,
 *         inspectionLimit, inspectionsLeft}; change = {type, uuid, data, parent} или {type, uuid, deleted: true}.
 * Ошибка — не-2xx с {"error": "текст"}; 401/403 — только недействительный вход или токен.
 */

/** Клиент облака компании. Вызовы блокирующие: вызывающие выполняют их на Dispatchers.IO. */
class CloudApi(baseUrl: String, private val token: String?) {
    private val base = baseUrl.trimEnd('/') + "/api/v1"

    fun login(username: String, password: String, deviceLabel: String, deviceKey: String): LoginResult {
        val body = JSONObject().put("username", username).put("password", password)
            .put("deviceLabel", deviceLabel).put("deviceKey", deviceKey)
        val reply = json(call("POST", "auth/login", body))
        return parse { LoginResult(reply.getString("token"), reply.getJSONObject("user")) }
    }

    fun logout() {
        call("POST", "auth/logout")
    }

    fun me(): JSONObject = json(call("GET", "me"))

    fun reserveInspections(count: Int): JSONObject =
        json(call("POST", "inspections/reserve", JSONObject().put("count", count)))

    fun push(changes: List<JSONObject>) {
        call("POST", "sync/push", JSONObject().put("changes", JSONArray(changes)))
    }

    fun pull(cursor: Long): PullPage {
        val reply = json(call("GET", "sync/pull?cursor=$cursor"))
        return parse {
            val changes = reply.getJSONArray("changes")
            PullPage(List(changes.length()) { changes.getJSONObject(it) }, reply.optLong("next", cursor), reply.optBoolean("more"))
        }
    }

    fun fileExists(objectUuid: String, sha: String): Boolean = exchange("HEAD", filePath(objectUuid, sha)) { conn ->
        if (conn.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return@exchange false
        ensureOk(conn)
        true
    }

    fun uploadFile(objectUuid: String, sha: String, file: File) {
        exchange("PUT", filePath(objectUuid, sha), file = file, type = "image/jpeg") { ensureOk(it) }
    }

    /** Скачивает во временный файл рядом и переименовывает: недокачанный файл не встаёт на место [target]. */
    fun downloadFile(objectUuid: String, sha: String, target: File) {
        exchange("GET", filePath(objectUuid, sha)) { conn ->
            ensureOk(conn)
            target.absoluteFile.parentFile?.mkdirs()
            val part = File(target.absoluteFile.parentFile, "${target.name}.part")
            try {
                conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                if (!part.renameTo(target)) throw IOException("Не удалось сохранить файл ${target.name}")
            } finally {
                part.delete()
            }
        }
    }

    fun uploadObjectFile(objectUuid: String, name: String, sha: String, file: File) {
        exchange("PUT", "objects/${enc(objectUuid)}/documents/${enc(name)}?sha=$sha", file = file, type = "application/octet-stream") {
            ensureOk(it)
        }
    }

    private fun filePath(objectUuid: String, sha: String) = "objects/${enc(objectUuid)}/files/${enc(sha)}"

    /** Запрос с JSON-телом; возвращает текст успешного ответа. */
    private fun call(method: String, path: String, body: JSONObject? = null): String =
        exchange(method, path, bytes = body?.toString()?.toByteArray()) { conn ->
            ensureOk(conn)
            conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        }

    /** Сбои связи (UnknownHost, Connect, Timeout, SSL) проходят как есть. */
    private fun <T> exchange(
        method: String,
        path: String,
        bytes: ByteArray? = null,
        file: File? = null,
        type: String = "application/json; charset=utf-8",
        read: (HttpURLConnection) -> T,
    ): T {
        val conn = URL("$base/$path").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (bytes != null || file != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", type)
                // Файлы идут потоком; JSON буферизуется, чтобы при 401 пришёл текст ошибки сервера.
                if (file != null) conn.setFixedLengthStreamingMode(file.length())
                conn.outputStream.use { out ->
                    if (bytes != null) out.write(bytes) else file!!.inputStream().use { it.copyTo(out) }
                }
            }
            return read(conn)
        } finally {
            conn.disconnect()
        }
    }

    /** Не-2xx → [CloudAuthException] (401/403) или [CloudException] с текстом сервера. */
    private fun ensureOk(conn: HttpURLConnection) {
        // В потоковом режиме JDK на 401 бросает HttpRetryException вместо ответа.
        val code = try {
            conn.responseCode
        } catch (e: HttpRetryException) {
            e.responseCode()
        }
        if (code in 200..299) return
        val text = runCatching { conn.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) } }.getOrNull()
        val message = text?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
        throw if (code == 401 || code == 403) CloudAuthException(message ?: "Вход недействителен — войдите снова (HTTP $code)", code)
        else CloudException(message ?: "Ошибка сервера (HTTP $code)", code)
    }

    private fun json(text: String): JSONObject = parse { JSONObject(text) }

    private inline fun <T> parse(block: () -> T): T = try {
        block()
    } catch (e: JSONException) {
        throw CloudException("Некорректный ответ сервера")
    }

    private fun enc(part: String) = URLEncoder.encode(part, "UTF-8").replace("+", "%20")

    companion object {
        private const val TIMEOUT_MS = 30_000

        /**
         * Адрес сервера в едином виде: без схемы — https://, явный http:// сохраняется;
         * схема и хост в нижнем регистре, без завершающего "/". Пустой или неверный адрес —
         * IllegalArgumentException с человеческим текстом.
         */
        fun normalizeUrl(input: String): String {
            val raw = input.trim()
            require(raw.isNotEmpty()) { "Укажите адрес сервера" }
            val uri = runCatching { URI(if ("://" in raw) raw else "https://$raw") }.getOrNull()
            val scheme = uri?.scheme?.lowercase()
            require(uri?.host != null && (scheme == "http" || scheme == "https")) { "Неверный адрес сервера" }
            val port = if (uri!!.port != -1) ":${uri.port}" else ""
            return "$scheme://${uri.host.lowercase()}$port${uri.rawPath.orEmpty().trimEnd('/')}"
        }
    }
}
