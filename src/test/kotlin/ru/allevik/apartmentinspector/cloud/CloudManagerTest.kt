package ru.allevik.apartmentinspector.cloud

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.allevik.apartmentinspector.InspectorApp
import ru.allevik.apartmentinspector.TestCloud
import ru.allevik.apartmentinspector.TestCloud.Companion.waitUntil
import ru.allevik.apartmentinspector.data.AppDatabase
import ru.allevik.apartmentinspector.data.assignRoomPhoto
import ru.allevik.apartmentinspector.report.ReportFormat

@RunWith(AndroidJUnit4::class)
class CloudManagerTest {
    private lateinit var cloud: TestCloud
    /**
     * Taken once per test instance; repo is a getter, so it always reads the app's current
     * repository.
     */
    private val app = ApplicationProvider.getApplicationContext<InspectorApp>()
    private val repo get() = app.repository

    @Before fun setUp() { cloud = TestCloud.start() }
    @After fun tearDown() = cloud.stop()

    /** Room не выполняет запросы в главном потоке, а под Robolectric это поток теста. */
    private fun io(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.IO, block)
    /**
     * Returns the new object's local id, which addRoom and getObjectUuid take below.
     */
    private suspend fun newObject(title: String) = repo.createObject(title, "ул. Ленина, 1", "Иванов", "", 0L)
    /**
     * first() takes one emission of the observed list, so this is the object titles at the moment
     * of the call.
     */
    private suspend fun titles() = repo.observeObjects().first().map { it.title }
    /**
     * Yields the failed login's message, or null when the login succeeds.
     */
    private suspend fun failure(url: String, password: String = TestCloud.DEMO_PASSWORD) =
        app.cloud.login(url, TestCloud.DEMO, password).exceptionOrNull()?.message

    @Test fun loginSavesSessionOrGivesHumanMessage() = io {
        assertEquals("Неверный логин или пароль", failure(cloud.url, "wrong"))
        // Binding port 0 picks a free port, and use closes the socket at once, so nothing listens
        // there when the login connects.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals("Сервер не отвечает — проверьте интернет", failure("http://127.0.0.1:$closed"))
        assertEquals("Укажите адрес сервера", failure("  "))
        assertNull(app.cloud.session.value)

        // The login is given with spaces and a capital letter, yet the session and lastUsername
        // both report "demo".
        val s = cloud.signIn(app, " Demo ")
        assertEquals(TestCloud.DEMO_COMPANY to "demo", s.company to s.username)
        assertEquals(setOf(ReportFormat.DOCX, ReportFormat.XLSX, ReportFormat.GESN_SMETA, ReportFormat.ZAKLYUCHENIE), s.allowedFormats)
        assertEquals(cloud.url to "demo", app.cloud.lastServerUrl() to app.cloud.lastUsername())
    }

    /**
     * A second CloudManager over the same app and database comes up with a session equal to the
     * first one. It is logged out here because TestCloud.stop only logs out apps registered
     * through signIn.
     */
    @Test fun newManagerOverSamePrefsIsSignedIn() = io {
        val s = cloud.signIn(app)
        val restarted = CloudManager(app, AppDatabase.getInstance(app))
        assertEquals(s, restarted.session.value)
        restarted.logout()
    }

    /**
     * After logout the objects, folders and files in photosDir are gone, and a manager built
     * afterwards finds no stored session.
     */
    @Test fun logoutWipesLocalDataAndSession() = io {
        cloud.signIn(app)
        repo.addFolder("Папка")
        newObject("Квартира 1")
        val photo = File(app.cloud.photosDir, "a.jpg").apply { writeText("jpeg") }
        app.cloud.logout()
        assertTrue(titles().isEmpty() && repo.observeFolders().first().isEmpty() && !photo.exists())
        assertNull(app.cloud.session.value)
        assertNull(CloudManager(app, AppDatabase.getInstance(app)).session.value)
    }

    @Test fun twoWaySyncWithPhotos() = io {
        cloud.signIn(app)
        val objectId = newObject("Квартира 5")
        val roomId = repo.addRoom(objectId, "Зал")
        val bytes = "local photo".toByteArray()
        repo.addRoomPhoto(roomId, File(app.cloud.photosDir, "new.jpg").apply { writeBytes(bytes) }.path)
        app.cloud.syncNow()
        // Waiting until pendingChanges reaches 0 means everything queued locally has been sent.
        waitUntil { app.cloud.pendingChanges() == 0 }

        val other = cloud.otherDevice()
        val changes = other.pull(0).changes
        val objectUuid = repo.getObjectUuid(objectId)!!
        val room = changes.single { it.getString("type") == "room" && it.getString("parent") == objectUuid }
        // A room_photo record's data.file is the key that downloadFile fetches by;
        // SyncEngine.sha256 computes that key for the upload below.
        val sha = changes.single { it.getString("type") == "room_photo" }.getJSONObject("data").getString("file")
        val fetched = File.createTempFile("photo", ".jpg").also { other.downloadFile(objectUuid, sha, it) }
        assertEquals("Зал", room.getJSONObject("data").getString("name"))
        assertArrayEquals(bytes, fetched.readBytes())

        val remote = File.createTempFile("remote", ".jpg").apply { writeText("remote photo") }
        val remoteSha = SyncEngine.sha256(remote)
        // Uuids here are 32 hex characters; the photo record's parent is this room uuid, so both
        // arrive in one push.
        val kitchen = "0123456789abcdef0123456789abcdef"
        other.uploadFile(objectUuid, remoteSha, remote)
        other.push(listOf(
            JSONObject().put("type", "room").put("uuid", kitchen).put("parent", objectUuid)
                .put("data", JSONObject().put("name", "Кухня").put("orderIndex", 1)),
            JSONObject().put("type", "room_photo").put("uuid", "f".repeat(32)).put("parent", kitchen)
                .put("data", JSONObject().put("createdAt", 1L).put("orderIndex", 0).put("file", remoteSha)),
        ))
        app.cloud.syncNow()
        // Done once the pulled room "Кухня" exists locally and at least one of its photos has its
        // file on disk.
        waitUntil {
            val id = repo.observeRooms(objectId).first().firstOrNull { it.name == "Кухня" }?.id
            id != null && repo.loadRoomPhotos(id).any { File(it.photo.filePath).exists() }
        }
        val kitchenId = repo.observeRooms(objectId).first().single { it.name == "Кухня" }.id
        val pooled = repo.loadRoomPhotos(kitchenId).single().photo
        assertEquals("remote photo", File(pooled.filePath).readText())

        // A photo whose file went missing (a failed download) is still sent when used for a defect.
        File(pooled.filePath).delete()
        val defect = repo.addDefectEntry(repo.addZone(kitchenId, "Стены"), null, "Пятна", null)
        assertEquals(emptyList<Long>(), repo.assignRoomPhoto(listOf(defect), pooled, 6))
        app.cloud.syncNow()
        waitUntil { app.cloud.pendingChanges() == 0 }
        // The photo record the defect produces carries remoteSha, the hash of the deleted file.
        val sent = other.pull(0).changes.single { it.getString("type") == "photo" }
        assertEquals(remoteSha, sent.getJSONObject("data").getString("file"))
    }

    @Test fun revokedTokenHoldsUnsentDataForSameCompanyOnly() = io {
        // Syncing with a revoked token drops the session, and heldChanges reports that unsent
        // changes were kept.
        suspend fun forcedOut() {
            app.cloud.syncNow()
            waitUntil { app.cloud.session.value == null }
            assertTrue(app.cloud.heldChanges.value)
        }
        cloud.signIn(app)
        newObject("Не отправлено")
        cloud.revoke(TestCloud.DEMO)
        forcedOut()
        assertEquals(listOf("Не отправлено"), titles())

        cloud.signIn(app, TestCloud.PLAIN, TestCloud.PLAIN_PASSWORD) // та же компания — данные остаются
        assertEquals(listOf("Не отправлено"), titles())
        // A second unsent object under the PLAIN login is held the same way when its token is
        // revoked.
        newObject("Ещё одно")
        cloud.revoke(TestCloud.PLAIN)
        forcedOut()

        cloud.signIn(app, TestCloud.OTHER, TestCloud.OTHER_PASSWORD) // другая компания — стёрты
        assertTrue(titles().isEmpty())
    }

    @Test fun reserveToppedUpFromPoolAndSpent() = io {
        assertEquals(5, cloud.signIn(app).inspectionsLeft) // 2 + 3 из пула 10
        // Spending one inspection lowers the reserve from 5 to 4.
        app.cloud.spendInspection()
        assertEquals(4, app.cloud.inspectionsLeft())
        app.cloud.logout()
        assertEquals(3, cloud.signIn(app, TestCloud.OTHER, TestCloud.OTHER_PASSWORD).inspectionsLeft) // 1 + весь пул 2
    }

    /**
     * Of the four entries given, the missing "нет.pdf" and the folder itself are not counted, so
     * the result is 2. The object uuid has no local object; the server stub stores each file under
     * that uuid and name.
     */
    @Test fun uploadObjectFilesSendsAndCountsFiles() = io {
        cloud.signIn(app)
        val dir = File(app.cacheDir, "Отчёт 1").apply { mkdirs() }
        val docx = File(dir, "Фотоотчёт кв. 5.docx").apply { writeText("docx") }
        val xlsx = File(dir, "Смета.xlsx").apply { writeText("xlsx") }
        val objectUuid = "a".repeat(32)
        assertEquals(2, app.cloud.uploadObjectFiles(objectUuid, listOf(docx, xlsx, File(dir, "нет.pdf"), dir)).getOrThrow())
        assertArrayEquals(docx.readBytes(), cloud.server.document(objectUuid, docx.name))
        assertArrayEquals(xlsx.readBytes(), cloud.server.document(objectUuid, xlsx.name))
    }
}
