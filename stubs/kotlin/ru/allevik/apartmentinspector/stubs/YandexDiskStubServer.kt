/*
 * Stand-in for the Yandex.Disk REST API (https://cloud-api.yandex.net/v1/disk), for tests and local
 * runs only; never part of the app. It serves on 127.0.0.1 the calls YandexDiskClient makes: disk
 * info (GET /v1/disk/), create a folder (PUT /v1/disk/resources?path=), get an upload link
 * (GET /v1/disk/resources/upload?path=&overwrite=) and the upload itself (PUT to that link). It keeps
 * an in-memory tree of folders and files, accepts one OAuth token and answers with the API's status
 * codes and error names: 401 UnauthorizedError, 409 DiskPathDoesntExistsError (missing parent),
 * 409 DiskPathPointsToExistentDirectoryError (folder exists), 409 DiskResourceAlreadyExistsError.
 * Point the app at it with `YandexDiskClient.apiUrl = server.apiUrl`.
 */
package ru.allevik.apartmentinspector.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class YandexDiskStubServer(val token: String = "yadisk-test-token") {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Folders as "disk:/a/b" or "app:/a"; both roots exist. */
    val folders: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { add("disk:/"); add("app:/") }

    /** Files by full path, e.g. "disk:/a/b/report.docx". */
    val files: MutableMap<String, ByteArray> = ConcurrentHashMap()

    /** Upload links handed out and not yet used: id → target path. */
    private val links = ConcurrentHashMap<String, String>()

    val apiUrl: String get() = "http://127.0.0.1:${server.address.port}/v1/disk"

    fun start(): YandexDiskStubServer {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/upload/") && ex.requestMethod == "PUT") {
            val target = links.remove(path.removePrefix("/upload/"))
                ?: return send(ex, 404, error("NotFoundError", "Ссылка для загрузки недействительна."))
            files[target] = ex.requestBody.readBytes()
            return send(ex, 201, JSONObject())
        }
        if (ex.requestHeaders.getFirst("Authorization") != "OAuth $token") {
            return send(ex, 401, error("UnauthorizedError", "Не авторизован."))
        }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val target = query["path"]?.let(::normalize)
        when ("${ex.requestMethod} ${path.trimEnd('/')}") {
            "GET /v1/disk" -> send(ex, 200, JSONObject().put("total_space", 10L shl 30)
                .put("used_space", files.values.sumOf { it.size.toLong() }).put("trash_size", 0))
            "PUT /v1/disk/resources" -> when {
                target == null -> send(ex, 400, error("FieldValidationError", "Ошибка проверки поля \"path\"."))
                target in folders || target in files ->
                    send(ex, 409, error("DiskPathPointsToExistentDirectoryError",
                        "По указанному пути \"$target\" уже существует папка с таким именем."))
                parent(target) !in folders -> send(ex, 409, missing(target))
                else -> {
                    folders += target
                    send(ex, 201, JSONObject().put("href", "$apiUrl/resources?path=$target")
                        .put("method", "GET").put("templated", false))
                }
            }
            "GET /v1/disk/resources/upload" -> when {
                target == null -> send(ex, 400, error("FieldValidationError", "Ошибка проверки поля \"path\"."))
                parent(target) !in folders -> send(ex, 409, missing(target))
                target in folders -> send(ex, 409, error("DiskPathPointsToExistentDirectoryError",
                    "По указанному пути \"$target\" уже существует папка с таким именем."))
                target in files && query["overwrite"] != "true" -> send(ex, 409, error(
                    "DiskResourceAlreadyExistsError", "Ресурс \"$target\" уже существует."))
                else -> {
                    val id = UUID.randomUUID().toString()
                    links[id] = target
                    send(ex, 200, JSONObject().put("operation_id", id)
                        .put("href", "http://127.0.0.1:${server.address.port}/upload/$id")
                        .put("method", "PUT").put("templated", false))
                }
            }
            else -> send(ex, 404, error("NotFoundError", "Не удалось найти запрошенный ресурс."))
        }
    }

    /** "/a/b/", "disk:/a/b" → "disk:/a/b"; "app:/a" stays in the app folder. */
    private fun normalize(p: String): String {
        val space = if (p.startsWith("app:")) "app:" else "disk:"
        return "$space/" + p.removePrefix(space).trim('/')
    }

    private fun parent(p: String): String = p.substringBeforeLast('/').let { if (it.endsWith(":")) "$it/" else it }

    private fun missing(p: String) = error("DiskPathDoesntExistsError", "Указанного пути \"${parent(p)}\" не существует.")

    private fun error(name: String, message: String) =
        JSONObject().put("error", name).put("message", message).put("description", message)

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
