package ru.allevik.apartmentinspector.yadisk

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Клиент REST API Яндекс.Диска с OAuth-токеном пользователя.
 *
 * Вызовы блокирующие — только с фонового потока. Любая ошибка (ответ API, сеть,
 * неразборчивый ответ) выбрасывается как [IOException] с понятным текстом.
 */
class YandexDiskClient(private val token: String) {

    companion object {
        /** Адрес REST API. Тесты и локальные запуски направляют его на заглушку на 127.0.0.1. */
        @Volatile
        var apiUrl = "https://cloud-api.yandex.net/v1/disk"
    }

    private val base = apiUrl.trimEnd('/')

    /** Ошибка, которую вернул сам API; [error] — его код, например `DiskPathDoesntExistsError`. */
    private class ApiException(message: String, val error: String?) : IOException(message)

    /** Проверить токен: запрос сведений о Диске. */
    fun checkToken() {
        call("GET", "$base/")
    }

    /**
     * Создать папку [path] вместе с недостающими родителями; уже существующая папка — не ошибка.
     * Префикс пространства (`app:`, `disk:`) сохраняется.
     */
    fun ensureFolder(path: String) {
        val prefix = Regex("^[a-z]+:").find(path)?.value ?: ""
        var current = prefix
        for (segment in path.removePrefix(prefix).split('/').filter { it.isNotEmpty() }) {
            current += "/$segment"
            try {
                call("PUT", "$base/resources?path=${encode(current)}")
            } catch (e: ApiException) {
                if (e.error != "DiskPathPointsToExistentDirectoryError") throw e
            }
        }
    }

    /** Загрузить [file] в папку [folderPath] под его именем, перезаписывая прежний файл. */
    fun uploadFile(folderPath: String, file: File) {
        val target = "${folderPath.trimEnd('/')}/${file.name}"
        val link = call("GET", "$base/resources/upload?path=${encode(target)}&overwrite=true")
        val href = link.optString("href").ifEmpty {
            throw IOException("Яндекс.Диск не выдал ссылку для загрузки «${file.name}»")
        }
        // Ссылка используется как есть; токен на адрес загрузки не передаётся.
        call("PUT", href, file, auth = false)
    }

    private fun encode(path: String) = URLEncoder.encode(path, "UTF-8").replace("+", "%20")

    private fun call(method: String, url: String, body: File? = null, auth: Boolean = true): JSONObject {
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.requestMethod = method
                c.connectTimeout = 15_000
                c.readTimeout = 60_000
                c.setRequestProperty("Accept", "application/json")
                if (auth) c.setRequestProperty("Authorization", "OAuth $token")
                if (method == "PUT") {
                    c.doOutput = true
                    // Only the file is streamed: the JDK's connection cannot read a 401 in streaming mode.
                    if (body != null) c.setFixedLengthStreamingMode(body.length())
                    c.outputStream.use { out -> body?.inputStream()?.use { it.copyTo(out) } }
                }
                val code = c.responseCode
                val text = (if (code < 400) c.inputStream else c.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (code in 200..299) return json ?: JSONObject()
                val message = when (code) {
                    401 -> "OAuth-токен недействителен или просрочен"
                    403 -> "У токена нет нужных прав (disk и yadisk.info)"
                    else -> json?.optString("message")?.ifEmpty { null } ?: "сервер ответил кодом $code"
                }
                throw ApiException(message, json?.optString("error"))
            } finally {
                c.disconnect()
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: IOException) {
            throw IOException("Нет связи с Яндекс.Диском", e)
        } catch (e: RuntimeException) {
            throw IOException("Неверный адрес или ответ Яндекс.Диска", e)
        }
    }
}
