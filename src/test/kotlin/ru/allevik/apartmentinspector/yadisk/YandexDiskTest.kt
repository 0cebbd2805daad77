/*
 * Tests of Yandex Disk settings and sync against a local stub server. setUp installs a fake
 * Android keystore, starts the stub with the one accepted token, and points
 * YandexDiskClient.apiUrl at it; tearDown stops the stub. The first test drives
 * YandexDiskSyncScreen to save, check, enable and clear the settings. The second calls
 * YandexDiskSync.sync directly on a report folder and compares each result with the folders and
 * files the stub recorded. apiUrl is assigned on YandexDiskClient itself, so the unreachable
 * address set at the end of the second test stays until the next setUp.
 */
package ru.allevik.apartmentinspector.yadisk

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.allevik.apartmentinspector.InspectorApp
import ru.allevik.apartmentinspector.stubs.FakeAndroidKeyStore
import ru.allevik.apartmentinspector.stubs.YandexDiskStubServer
import ru.allevik.apartmentinspector.ui.settings.YandexDiskSyncScreen

@RunWith(AndroidJUnit4::class)
class YandexDiskTest {
    @get:Rule val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<InspectorApp>()
    private lateinit var disk: YandexDiskStubServer

    @Before fun setUp() {
        // The fake keystore is installed before anything touches token storage.
        FakeAndroidKeyStore.install()
        disk = YandexDiskStubServer(TOKEN).start()
        YandexDiskClient.apiUrl = disk.apiUrl
    }

    @After fun tearDown() = disk.stop()

    /**
     * The check is non-blocking, so callers poll it inside waitUntil.
     */
    private fun showsText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Save folder and token, check the connection (good and refused token), clear. */
    @Test fun settingsScreen() {
        compose.setContent { YandexDiskSyncScreen(onBack = {}) }
        compose.onNodeWithText("Путь").performTextClearance()
        // The test expects " Отчёты/2024/ " to be saved as "/Отчёты/2024": trimmed, with a leading
        // slash added and the trailing slash dropped.
        compose.onNodeWithText("Путь").performTextInput(" Отчёты/2024/ ")
        compose.onNodeWithText("Токен (OAuth)").performTextInput(TOKEN)
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        assertEquals(TOKEN, YandexDiskSettings.token(app))
        assertEquals("/Отчёты/2024", YandexDiskSettings.rootPath(app))
        // No value in the "yandex_disk_sync" preferences may contain the token, and the token text
        // must not be shown on screen after saving.
        val prefs = app.getSharedPreferences("yandex_disk_sync", 0).all.values
        assertFalse(prefs.any { "$it".contains(TOKEN) })
        assertTrue(compose.onAllNodesWithText(TOKEN, substring = true).fetchSemanticsNodes().isEmpty())

        // The folder and its parent are made on the disk by the check.
        compose.onNodeWithText("Проверить подключение").performScrollTo().performClick()
        compose.waitUntil(10_000) { showsText("Подключение работает") }
        // The stub records created folders with a "disk:" prefix. The check must have created the
        // configured root.
        assertTrue("disk:/Отчёты/2024" in disk.folders)

        compose.onNode(isToggleable()).performScrollTo().performClick()
        // Turning on the toggle with a saved, working token makes the settings active.
        assertTrue(YandexDiskSettings.isActive(app))

        // A refused token shows the message and is not stored.
        compose.onNodeWithText("Новый токен").performTextInput("wrong")
        compose.onNodeWithText("Проверить подключение").performScrollTo().performClick()
        compose.waitUntil(10_000) { showsText("OAuth-токен недействителен или просрочен") }
        // After the refused check, the previously saved good token is still the stored one.
        assertEquals(TOKEN, YandexDiskSettings.token(app))

        compose.onNodeWithText("Очистить").performScrollTo().performClick()
        compose.onNode(isToggleable()).assertIsOff()
        // Clearing switches the toggle off, disables sync, and removes the token.
        assertFalse(YandexDiskSettings.isEnabled(app))
        assertNull(YandexDiskSettings.token(app))
    }

    /** Upload: <root>/<object>/<report>/ with every file; again overwrites; errors are reported. */
    @Test fun syncUploadsReportFolder() {
        // The report folder is reports/<object>/<report>. Its last two path parts become the
        // remote subfolders.
        val report = File(app.filesDir, "reports/Кв 5/Фотоотчёт").apply { mkdirs() }
        File(report, "отчёт.docx").writeText("v1")
        File(report, "смета.xlsx").writeText("xlsx")
        // Without a token, sync fails with the configuration message.
        assertEquals(
            YandexSyncResult.Failure("Яндекс.Диск не настроен: не указан OAuth-токен"),
            YandexDiskSync.sync(app, report)
        )

        YandexDiskSettings.setToken(app, TOKEN)
        // Success carries the number of uploaded files, here both files. The remote path is the
        // default root followed by the object and report folder names.
        assertEquals(YandexSyncResult.Success(2), YandexDiskSync.sync(app, report))
        val dir = "disk:${YandexDiskSettings.DEFAULT_ROOT_PATH}/Кв 5/Фотоотчёт"
        assertArrayEquals("xlsx".toByteArray(), disk.files["$dir/смета.xlsx"])

        // A regenerated report goes into the existing folders and replaces the file.
        File(report, "отчёт.docx").writeText("v2")
        assertEquals(YandexSyncResult.Success(2), YandexDiskSync.sync(app, report))
        assertArrayEquals("v2".toByteArray(), disk.files["$dir/отчёт.docx"])

        // A root given as "app:/Осмотры" is used as is, with no "disk:" prefix added.
        YandexDiskSettings.setRootPath(app, "app:/Осмотры")
        assertEquals(YandexSyncResult.Success(2), YandexDiskSync.sync(app, report))
        assertTrue("app:/Осмотры/Кв 5/Фотоотчёт/смета.xlsx" in disk.files)

        // A token the stub rejects is reported with the disk error message.
        YandexDiskSettings.setToken(app, "revoked")
        assertEquals(
            YandexSyncResult.Failure("Ошибка Яндекс.Диска: OAuth-токен недействителен или просрочен"),
            YandexDiskSync.sync(app, report)
        )
        YandexDiskSettings.setToken(app, TOKEN)
        // This address is chosen so that the connection fails, which is reported as a connection
        // error.
        YandexDiskClient.apiUrl = "http://127.0.0.1:1/v1/disk"
        assertEquals(YandexSyncResult.Failure("Ошибка Яндекс.Диска: Нет связи с Яндекс.Диском"), YandexDiskSync.sync(app, report))
    }

    private companion object {
        /**
         * The only token the stub server accepts.
         */
        const val TOKEN = "y0_good-token"
    }
}
