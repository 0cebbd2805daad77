/*
 * Requests are served by a handler that start binds on /api/v1/: handle reads the body, then calls
 * route while holding this object's monitor, and it turns a JSONException into 400 and any other
 * exception into 500. route answers auth/login without a token, while every other path needs a
 * Bearer token found in tokens, which login fills and which logout and revoke remove. push checks
 * the whole batch first and then re-inserts each (type, uuid) row with the next seq, so the
 * LinkedHashMap stays in seq order and pull can return the rows after a cursor in pages of 200.
 * The @Synchronized helpers share that same monitor with route.
 */
package ru.allevik.apartmentinspector.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * ЗАГЛУШКА сервера компании (облако приложения), которого нет в репозитории: небольшой рабочий
 * сервер на JDK com.sun.net.httpserver, только на 127.0.0.1. Протокол — комментарий в начале
 * cloud/CloudApi.kt. Учётные записи и пулы инспекций компаний — из JSON-файла (stubs/accounts.json);
 * токены, журнал изменений, файлы и документы — в памяти.
 * Запуск: main(<порт> [файл учётных записей]); тесты — [start] на свободном порту (0).
 */
class CloudStubServer(accountsFile: File) {

    private class Account(json: JSONObject) {
        val username: String = json.getString("username").lowercase()
        val password: String = json.getString("password")
        val company: String = json.getString("company")
        /** Данные пользователя, как их отдают login и me; inspectionsLeft меняется. */
        val user = JSONObject(json.toString()).apply { remove("password") }
        var inspectionsLeft: Int?
            get() = if (user.isNull("inspectionsLeft")) null else user.getInt("inspectionsLeft")
            set(value) { user.put("inspectionsLeft", value ?: JSONObject.NULL) }
    }

    /** Журнал изменений компании: последняя строка на (type, uuid), включая удаления, по seq. */
    private class Company(var pool: Int) {
        var seq = 0L
        val rows = LinkedHashMap<String, JSONObject>()
        val files = HashMap<String, ByteArray>()
        val documents = HashMap<String, ByteArray>()
    }

    private val accounts: Map<String, Account>
    private val companies = HashMap<String, Company>()
    private val tokens = HashMap<String, Account>()
    private val random = SecureRandom()
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        val root = JSONObject(accountsFile.readText())
        accounts = root.getJSONArray("accounts").let { arr -> List(arr.length()) { Account(arr.getJSONObject(it)) } }
            .associateBy { it.username }
        val pools = root.optJSONObject("pools") ?: JSONObject()
        for (a in accounts.values) companies.getOrPut(a.company) { Company(pools.optInt(a.company, 0)) }
    }

    val port: Int get() = http!!.address.port

    fun start(port: Int): CloudStubServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.createContext("/api/v1/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
        executor = Executors.newCachedThreadPool().also { server.executor = it }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
    }

    /** Отзывает все токены пользователя. */
    @Synchronized fun revoke(username: String) {
        tokens.values.removeIf { it.username == username }
    }

    /** Документ объекта, загруженный uploadObjectFile (для проверок). */
    @Synchronized fun document(objectUuid: String, name: String): ByteArray? =
        companies.values.firstNotNullOfOrNull { it.documents["$objectUuid/$name"] }

    @Synchronized fun inspectionsLeft(username: String): Int? = accounts[username]?.inspectionsLeft

    private class Reply(val status: Int, val body: ByteArray? = null, val type: String = JSON)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            synchronized(this) { route(ex, body) }
        } catch (e: JSONException) {
            failure(400, "Некорректный запрос")
        } catch (e: Exception) {
            failure(500, "Внутренняя ошибка сервера")
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        val length = if (ex.requestMethod == "HEAD" || reply.body == null) -1L else reply.body.size.toLong()
        ex.sendResponseHeaders(reply.status, length)
        if (length > 0) reply.body?.let { ex.responseBody.write(it) }
    }

    private fun route(ex: HttpExchange, body: ByteArray): Reply {
        val parts = ex.requestURI.rawPath.removePrefix("/api/v1/").split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val method = ex.requestMethod
        if (method == "POST" && parts == listOf("auth", "login")) return login(JSONObject(String(body, Charsets.UTF_8)))

        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val account = tokens[token] ?: return failure(401, "Вход недействителен — войдите снова")
        val company = companies.getValue(account.company)
        return when {
            method == "POST" && parts == listOf("auth", "logout") -> Reply(204).also { tokens.remove(token) }
            method == "GET" && parts == listOf("me") -> ok(account.user)
            method == "POST" && parts == listOf("inspections", "reserve") -> {
                val granted = JSONObject(String(body, Charsets.UTF_8)).getInt("count").coerceIn(0, company.pool)
                company.pool -= granted
                account.inspectionsLeft = (account.inspectionsLeft ?: 0) + granted
                ok(JSONObject().put("granted", granted))
            }
            method == "POST" && parts == listOf("sync", "push") -> push(account, company, JSONObject(String(body, Charsets.UTF_8)))
            method == "GET" && parts == listOf("sync", "pull") -> pull(company, query["cursor"]?.toLongOrNull() ?: 0L)
            parts.size == 4 && parts[0] == "objects" && parts[2] == "files" -> {
                val key = "${parts[1]}/${parts[3]}"
                when (method) {
                    "HEAD", "GET" -> company.files[key]?.let { Reply(200, it, "image/jpeg") } ?: failure(404, "Файл не найден")
                    "PUT" -> if (sha256(body) != parts[3]) failure(400, "Файл повреждён: контрольная сумма не совпадает")
                        else Reply(204).also { company.files[key] = body }
                    else -> failure(405, "Метод не поддерживается")
                }
            }
            method == "PUT" && parts.size == 4 && parts[0] == "objects" && parts[2] == "documents" ->
                if (query["sha"]?.let { it != sha256(body) } == true) failure(400, "Файл повреждён: контрольная сумма не совпадает")
                else Reply(204).also { company.documents["${parts[1]}/${parts[3]}"] = body }
            else -> failure(404, "Нет такого метода API")
        }
    }

    private fun login(request: JSONObject): Reply {
        val account = accounts[request.optString("username")]
        if (account == null || account.password != request.optString("password")) return failure(401, "Неверный логин или пароль")
        if (request.optString("deviceKey").isBlank()) return failure(400, "Не указан ключ устройства")
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = account
        return ok(JSONObject().put("token", token).put("user", account.user))
    }

    /** Пакет проверяется целиком до записи; новый объект списывает инспекцию автора. */
    private fun push(account: Account, company: Company, request: JSONObject): Reply {
        val array = request.getJSONArray("changes")
        val changes = List(array.length()) { array.getJSONObject(it) }
        if (changes.any { it.optString("type").isBlank() || it.optString("uuid").isBlank() ||
                (!it.optBoolean("deleted") && it.optJSONObject("data") == null) }) {
            return failure(400, "Некорректные изменения")
        }
        for (change in changes) {
            val key = change.getString("type") + "/" + change.getString("uuid")
            if (change.getString("type") == "object" && key !in company.rows) {
                account.inspectionsLeft?.let { account.inspectionsLeft = (it - 1).coerceAtLeast(0) }
            }
            company.rows.remove(key)
            company.rows[key] = JSONObject(change.toString()).put("seq", ++company.seq)
        }
        return Reply(204)
    }

    private fun pull(company: Company, cursor: Long): Reply {
        val after = company.rows.values.filter { it.getLong("seq") > cursor }
        val page = after.take(PAGE)
        return ok(
            JSONObject().put("changes", JSONArray(page))
                .put("next", page.lastOrNull()?.getLong("seq") ?: cursor)
                .put("more", after.size > page.size),
        )
    }

    private fun ok(json: JSONObject) = Reply(200, json.toString().toByteArray())

    private fun failure(status: Int, message: String) = Reply(status, JSONObject().put("error", message).toString().toByteArray())

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val PAGE = 200

        /** stubs/accounts.json, найденный от рабочего каталога вверх. */
        fun accountsFile(): File = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/accounts.json") }.firstOrNull { it.isFile }
            ?: error("stubs/accounts.json не найден")
    }
}

/** Запуск заглушки: `<порт> [файл учётных записей]`, слушает 127.0.0.1. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val server = CloudStubServer(args.getOrNull(1)?.let(::File) ?: CloudStubServer.accountsFile()).start(port)
    println("Заглушка сервера компании: http://127.0.0.1:${server.port} (вход demo / demo)")
}
