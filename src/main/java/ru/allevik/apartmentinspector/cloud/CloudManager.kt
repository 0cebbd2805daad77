package ru.allevik.apartmentinspector.cloud

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import ru.allevik.apartmentinspector.data.AppDatabase

/**
 * Облако: один владелец сессии, автосинка (через [SyncEngine]) и статуса синка.
 * Пока процесс жив:
 *  - фоновый цикл: каждые ~20 с выгружает очередь, раз в минуту синк идёт,
 *    даже если очередь пуста;
 *  - [syncNow] и появление сети запускают синк сразу.
 * Издаёт поток статуса [status] и счётчик оставшихся инспекций.
 *
 * Вход под другим аккаунтом на этом устройстве стирает локальные данные
 * прежнего аккаунта.
 */
class CloudManager(
    context: Context,
    private val database: AppDatabase,
) {
    private val appContext = context.applicationContext
    private val store = SessionStore(appContext)
    /**
     * SupervisorJob keeps one failed launch from cancelling the loop or other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncLock = Mutex()
    private var loop: Job? = null

    private val _session = MutableStateFlow(store.load())
    val session: StateFlow<CloudSession?> = _session.asStateFlow()

    private val _status = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    // Есть ли удержанные после принудительного выхода локальные данные.
    private val _heldChanges = MutableStateFlow(_session.value == null && store.heldLocalData() != null)
    val heldChanges: StateFlow<Boolean> = _heldChanges.asStateFlow()

    init {
        registerNetworkCallback()
        if (_session.value != null) {
            start()
        } else {
            // Не вошёл — сбрасываем удержанные локальные данные, если они залежались.
            scope.launch { dropStaleHeldData() }
        }
    }

    val photosDir: File
        get() = File(appContext.getExternalFilesDir(null), "photos").apply { mkdirs() }

    fun lastServerUrl(): String? = store.lastServerUrl()
    fun lastUsername(): String? = store.lastUsername()

    /** Вход. Возвращает [Result]; сообщение об ошибке — через [humanMessage]. */
    suspend fun login(serverUrl: String, username: String, password: String): Result<CloudSession> =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = CloudApi.normalizeUrl(serverUrl)
                val api = CloudApi(url, null)
                val auth = api.login(
                    username = username.trim().lowercase(),
                    password = password,
                    deviceLabel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                    deviceKey = store.deviceKey(),
                )
                val session = sessionFrom(url, auth.token, auth.user)
                // Сессия не сохранилась — лучше явная ошибка, чем вход,
                // который пропадёт после перезапуска.
                check(store.save(session)) {
                    "Не удалось надёжно сохранить вход на этом устройстве"
                }
                store.rememberUsername(session.username)

                // Удержанные после принудительного выхода локальные данные:
                // другой аккаунт — стираем, тот же — оставляем.
                store.heldLocalData()?.let { (account, _) ->
                    syncLock.withLock { if (account != accountOf(session)) wipeLocalData() }
                    store.releaseLocalData()
                    _heldChanges.value = false
                }
                // The session is published only after held data has been kept or wiped. The loop
                // started next therefore sees the final local state.
                _session.value = session
                start()
                session
            }.recoverCatching { e -> throw IllegalStateException(humanMessage(e), e) }
        }

    /** Ручной выход: удалить токен на сервере и очистить локальные данные. */
    suspend fun logout() = withContext(Dispatchers.IO) {
        val current = _session.value
        // The loop is cancelled before taking the lock, so no new background tick queues up behind
        // the logout.
        loop?.cancel()
        syncLock.withLock {
            // A failed server-side logout is ignored, so logging out offline still clears local
            // data.
            if (current != null) runCatching { CloudApi(current.serverUrl, current.token).logout() }
            wipeLocalData()
            store.clear()
            _session.value = null
            _status.value = SyncStatus.Idle
        }
    }

    /** Сколько изменений ждёт отправки. */
    suspend fun pendingChanges(): Int = withContext(Dispatchers.IO) {
        // With no session, 0 is reported without touching the database.
        val s = _session.value ?: return@withContext 0
        engine(s).pendingCount()
    }

    /**
     * Загрузить файлы объекта на сервер.
     *
     * @return сколько файлов реально ушло (только те, что есть на диске).
     * Нет сессии или загрузка не удалась — failure с человеческим сообщением.
     */
    suspend fun uploadObjectFiles(objectUuid: String, files: List<File>): Result<Int> =
        withContext(Dispatchers.IO) {
            val s = _session.value
                ?: return@withContext Result.failure(IllegalStateException("Нет входа в аккаунт"))
            runCatching {
                val api = CloudApi(s.serverUrl, s.token)
                var ok = 0
                // Entries that are not regular files are skipped and not counted. An exception on
                // any file fails the whole call, even though earlier files have already been sent.
                files.filter { it.isFile }.forEach { file ->
                    api.uploadObjectFile(objectUuid, file.name, SyncEngine.sha256(file), file)
                    ok += 1
                }
                ok
            }.recoverCatching { e ->
                // Ошибка авторизации — принудительный выход сразу, не ждём такта фонового синка.
                if (e is CloudAuthException) forcedLogout()
                throw IllegalStateException(humanMessage(e), e)
            }
        }

    /** Запустить синк теперь (не ждёт такта). */
    fun syncNow() {
        // The pull runs even with an empty queue. It is serialized with the loop by syncLock.
        scope.launch { runSync(pullAlways = true) }
    }

    /** Цикл: раз в ~20 с — выгрузка очереди; раз в минуту — синк даже без очереди. */
    private fun start() {
        // Cancelling any previous loop keeps a second start() from running two loops.
        loop?.cancel()
        loop = scope.launch {
            // Runs once per start, not on every tick.
            refreshAccount() // актуальные лимиты/подписка с сервера
            // Starting from 0 makes the first pass after start() always a pull.
            var lastPull = 0L
            while (true) {
                val now = System.currentTimeMillis()
                val pull = now - lastPull >= PULL_INTERVAL_MS
                val pushed = runSync(pullAlways = pull)
                // lastPull only moves forward after a successful pull. If the pull fails at t=60
                // s, it is retried on the next tick at t=80 s instead of at t=120 s.
                if (pushed && pull) lastPull = now
                delay(LOOP_INTERVAL_MS)
            }
        }
    }

    /** Освежает данные аккаунта (инспекции/подписку); ошибка авторизации → принудительный выход. */
    private fun refreshAccount() {
        val current = _session.value ?: return
        val result = runCatching { CloudApi(current.serverUrl, current.token).me() }
        result.onSuccess { user ->
            val updated = sessionFrom(current.serverUrl, current.token, user)
            // Memory is updated only after the session is persisted, so both stay in step. An
            // unchanged session is not written.
            if (updated != current && store.save(updated)) _session.value = updated
            topUpReserve() // держим дежурный запас инспекций
        }
        val err = result.exceptionOrNull()
        if (err is CloudAuthException) forcedLogout()
    }

    /** Долить дежурный запас инспекций до [RESERVE_TARGET]. Тихо: ошибки игнорируются. */
    private fun topUpReserve() {
        val s = _session.value ?: return
        if (s.inspectionLimit == null) return // без лимита запаса не ведём
        // Example: target 5, 2 left gives a request for 3. A missing counter counts as 0 and gives
        // a request for 5.
        val deficit = RESERVE_TARGET - (s.inspectionsLeft ?: 0)
        if (deficit <= 0) return
        runCatching { CloudApi(s.serverUrl, s.token).reserveInspections(deficit) }.onSuccess { reply ->
            val granted = reply.optInt("granted", 0)
            // The server may grant fewer than requested. A reply without "granted" adds 0.
            val after = s.copy(inspectionsLeft = granted + (s.inspectionsLeft ?: 0))
            if (store.save(after)) _session.value = after
        }
    }

    /** Сколько инспекций осталось (null — нет сессии или счётчика). */
    fun inspectionsLeft(): Int? = _session.value?.inspectionsLeft

    /** Списать одну инспекцию из локального счётчика (не ниже нуля). */
    fun spendInspection() {
        val current = _session.value ?: return
        val left = current.inspectionsLeft ?: return // счётчика нет — нечего списывать
        // Example: 0 left stays 0. If saving fails, the in-memory counter is not changed either.
        val after = current.copy(inspectionsLeft = (left - 1).coerceAtLeast(0))
        if (store.save(after)) _session.value = after
    }

    /**
     * Один такт синка под [syncLock], чтобы выход не гонялся с фоновой выгрузкой.
     *
     * @return `true`, если синк прошёл (или выгружать было нечего); `false` —
     * ошибка синка или сессии нет.
     */
    private suspend fun runSync(pullAlways: Boolean): Boolean {
        val current = _session.value ?: return false // уже разлогинен — не гоняться
        return syncLock.withLock {
            // Re-checked under the lock because a logout may have cleared the session while this
            // call was waiting for the lock.
            if (_session.value == null) return@withLock false
            val engine = engine(current)
            // Лёгкий случай для фонового цикла: выгружать нечего —
            // считаем обмен успешным.
            if (!pullAlways && engine.pendingCount() == 0) return@withLock true
            _status.value = SyncStatus.Syncing
            val push = runCatching { engine.sync() }
            push.onSuccess {
                val left = engine.pendingCount()
                _status.value = if (left > 0) SyncStatus.Pending(left)
                else SyncStatus.Synced(System.currentTimeMillis())
            }
            push.onFailure { e ->
                // Ошибка авторизации — принудительный выход.
                if (e is CloudAuthException) {
                    forcedLogout()
                    return@withLock false
                }
                // If the count fails too, it falls back to 0. The status then becomes Failed
                // rather than Pending.
                val left = runCatching { engine.pendingCount() }.getOrDefault(0)
                _status.value = when {
                    // сетевая ошибка, а не ответ сервера
                    e is IOException && e !is CloudException ->
                        if (left > 0) SyncStatus.Pending(left) else SyncStatus.Failed("Нет связи с сервером")
                    else -> SyncStatus.Failed(humanMessage(e))
                }
            }
            push.isSuccess
        }
    }

    /**
     * Принудительный выход: несинхронизированные локальные данные не стираются,
     * а удерживаются до следующего входа под этим же аккаунтом.
     */
    private fun forcedLogout() {
        scope.launch {
            // A session that is already null means another logout won. Repeated auth failures
            // therefore clear the session only once.
            val current = _session.value ?: return@launch
            // Callers such as runSync already hold syncLock, which is not reentrant. Because this
            // runs in a separate launched coroutine, it simply waits until the caller releases the
            // lock instead of deadlocking.
            loop?.cancel()
            syncLock.withLock {
                // If counting pending changes fails, the count is treated as 0 and local data is
                // wiped rather than held.
                val held = runCatching { engine(current).pendingCount() }.getOrDefault(0)
                if (held > 0) {
                    store.holdLocalData(accountOf(current))
                    _heldChanges.value = true
                } else {
                    wipeLocalData()
                }
                store.clear()
                _session.value = null
                _status.value = SyncStatus.Idle
            }
        }
    }

    /** Удержанные локальные данные старше [HELD_DATA_MAX_AGE_MS] стираются, если входа так и не было. */
    private suspend fun dropStaleHeldData() {
        val (_, heldAt) = store.heldLocalData() ?: return
        // Example: data held 15 days ago is wiped, while data held 13 days ago is kept. This check
        // runs only at construction with no session.
        if (System.currentTimeMillis() - heldAt < HELD_DATA_MAX_AGE_MS) return
        syncLock.withLock {
            // A login may have happened while waiting for the lock. In that case login has already
            // resolved the held data.
            if (_session.value == null) { // за время ожидания не вошли — стираем
                wipeLocalData()
                store.releaseLocalData()
                _heldChanges.value = false
            }
        }
    }

    /**
     * A fresh engine is built per call, using the token of the session passed in.
     */
    private fun engine(s: CloudSession) = SyncEngine(database, CloudApi(s.serverUrl, s.token), photosDir)

    /** Стереть локальные данные аккаунта, но не тестовый пул фото. */
    private fun wipeLocalData() {
        val db = database.openHelper.writableDatabase
        // Удаление идёт под флагом applying в sync_state; флаг снимается в finally.
        database.runInTransaction {
            // The flag is set and cleared inside the same transaction as the deletes.
            db.execSQL("UPDATE sync_state SET value = '1' WHERE key = 'applying'")
            try {
                db.execSQL("DELETE FROM objects")
                db.execSQL("DELETE FROM folders")
                db.execSQL("DELETE FROM sync_outbox")
                db.execSQL("DELETE FROM sync_tombstones")
                db.execSQL("DELETE FROM sync_state WHERE key = 'cursor'") // следующий вход — с нуля
            } finally {
                db.execSQL("UPDATE sync_state SET value = '0' WHERE key = 'applying'")
            }
        }
        // Стираем файлы приложения, кроме тестового пула фото, и кэш.
        appContext.getExternalFilesDir(null)?.listFiles()?.forEach { entry ->
            if (entry.name != TEST_PHOTO_POOL) entry.deleteRecursively()
        }
        appContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** При появлении сети — сразу синк, если есть вход. */
    private fun registerNetworkCallback() {
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return
        // Ошибку регистрации игнорируем: синк всё равно идёт по циклу.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // onAvailable only launches the sync on scope and returns at once.
                    if (_session.value != null) syncNow()
                }
            })
        }
    }

    companion object {
        /** Порог удержанных локальных данных: старше — стираются. */
        private val HELD_DATA_MAX_AGE_MS: Long = 14L * 24 * 60 * 60 * 1000 // 2 недели
        private const val LOOP_INTERVAL_MS = 20_000L
        private const val PULL_INTERVAL_MS = 60_000L
        private const val TEST_PHOTO_POOL = "test_photo_pool"

        /** Целевой дежурный запас инспекций. */
        private const val RESERVE_TARGET = 5

        /** Ключ аккаунта для удержанных данных: сервер + компания. */
        internal fun accountOf(s: CloudSession): String = "${s.serverUrl}|${s.company}"

        /** Собрать сессию из данных пользователя (и при входе, и при освежении). */
        internal fun sessionFrom(url: String, token: String, user: JSONObject): CloudSession {
            val arr = user.optJSONArray("templates")
            // A missing "templates" array gives an empty list.
            val keys = if (arr != null) List(arr.length()) { arr.getString(it) } else emptyList()
            return CloudSession(
                serverUrl = url,
                token = token,
                username = user.getString("username"),
                displayName = user.optString("displayName"),
                company = user.optString("company"),
                templates = DocTemplate.fromKeys(keys),
                demo = user.optBoolean("demo", false),
                subscriptionUntil = user.optLong("subscriptionUntil", 0L).takeIf { it > 0 },
                inspectionLimit = if (user.isNull("inspectionLimit")) null else user.optInt("inspectionLimit"),
                inspectionsLeft = if (user.isNull("inspectionsLeft")) null else user.optInt("inspectionsLeft"),
            )
        }

        /**
         * Человеческое сообщение об ошибке (по-русски, без стектрейсов).
         * Классификация по типу ошибки, не по строке: сообщения [CloudException]/auth
         * уже человеческие и пробрасываются как есть.
         */
        fun humanMessage(e: Throwable): String = when (e) {
            is CloudAuthException, is CloudException -> e.message ?: "Ошибка сервера"
            is UnknownHostException -> "Сервер не найден — проверьте адрес и интернет"
            is ConnectException, is SocketTimeoutException -> "Сервер не отвечает — проверьте интернет"
            is SSLException -> "Не удалось установить защищённое соединение с сервером"
            else -> e.message ?: "Неизвестная ошибка"
        }
    }
}
