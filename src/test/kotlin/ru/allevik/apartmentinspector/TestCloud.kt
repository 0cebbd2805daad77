package ru.allevik.apartmentinspector

import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ru.allevik.apartmentinspector.cloud.CloudApi
import ru.allevik.apartmentinspector.cloud.CloudSession
import ru.allevik.apartmentinspector.cloud.SyncStatus
import ru.allevik.apartmentinspector.data.AppDatabase
import ru.allevik.apartmentinspector.stubs.CloudStubServer
import ru.allevik.apartmentinspector.stubs.FakeAndroidKeyStore

/**
 * Общая поддержка тестов: заглушка сервера компании на 127.0.0.1 (свободный порт, копия
 * stubs/accounts.json) и заглушка "AndroidKeyStore".
 */
class TestCloud private constructor(val server: CloudStubServer) {
    val url: String get() = "http://127.0.0.1:${server.port}"
    private val signedIn = mutableListOf<InspectorApp>()

    /** Вход через app.cloud.login; ждёт первый синк после входа (запас инспекций уже долит). */
    suspend fun signIn(app: InspectorApp, username: String = DEMO, password: String = DEMO_PASSWORD): CloudSession {
        app.cloud.login(url, username, password).getOrThrow()
        signedIn += app
        waitUntil { app.cloud.status.value.let { it is SyncStatus.Synced || it is SyncStatus.Pending || it is SyncStatus.Failed } }
        return app.cloud.session.value!!
    }

    /** Другое устройство того же пользователя: клиент с собственным входом. */
    fun otherDevice(username: String = DEMO, password: String = DEMO_PASSWORD): CloudApi =
        CloudApi(url, CloudApi(url, null).login(username, password, "Другое устройство", UUID.randomUUID().toString()).token)

    /** Отозвать на сервере все токены пользователя. */
    fun revoke(username: String) = server.revoke(username)

    /** Выйти из вошедших приложений (останавливает их циклы синка), остановить сервер, закрыть AppDatabase. */
    fun stop() {
        signedIn.forEach { app -> runCatching { runBlocking { app.cloud.logout() } } }
        server.stop()
        closeAppDatabase()
    }

    companion object {
        const val DEMO = "demo"
        const val DEMO_PASSWORD = "demo"
        const val DEMO_COMPANY = "ООО «Демо-Осмотр»"
        /** Тот же DEMO_COMPANY, без шаблонов отчётов и без лимита инспекций. */
        const val PLAIN = "plain"
        const val PLAIN_PASSWORD = "plain"
        /** Другая компания, пул на 2 инспекции. */
        const val OTHER = "other"
        const val OTHER_PASSWORD = "other"

        fun start(): TestCloud {
            FakeAndroidKeyStore.install()
            val copy = File.createTempFile("accounts", ".json").apply { deleteOnExit() }
            CloudStubServer.accountsFile().copyTo(copy, overwrite = true)
            return TestCloud(CloudStubServer(copy).start(0))
        }

        /** Ждёт условие (опрос каждые 50 мс), иначе AssertionError. */
        suspend fun waitUntil(timeoutMs: Long = 10_000, cond: suspend () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!cond()) {
                if (System.currentTimeMillis() > end) throw AssertionError("Условие не выполнилось за $timeoutMs мс")
                delay(50)
            }
        }
    }
}

/** AppDatabase держит один статический экземпляр, а у каждого теста Robolectric своя папка данных. */
fun closeAppDatabase() = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    .let { (it.get(null) as AppDatabase?)?.close(); it.set(null, null) }
