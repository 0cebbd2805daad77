/*
 * Robolectric Compose tests of RoomDetailScreen with the real repository and view-model. Each test
 * calls show(), which creates an object and a "Кухня" room, optionally seeds zones, defects or
 * photos, then hosts the screen in a one-route NavHost. Tests drive the screen by its visible
 * Russian labels and check both the screen and the repository, waiting up to 10 s because saves
 * and reloads are asynchronous. Gallery launches go to a test registry that answers at once with
 * the current picked list, so a test sets picked before clicking. The 900×3000 dp qualifier lets
 * more rows fit without scrolling.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.exifinterface.media.ExifInterface
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.allevik.apartmentinspector.InspectorApp
import ru.allevik.apartmentinspector.ui.PhotoStorage
import ru.allevik.apartmentinspector.ui.auth.LocalAppLock

/**
 * Экран помещения с настоящими view-model и репозиторием, под маршрутом room/{roomId}.
 * Галерея отвечает через тестовый ActivityResultRegistry списком [picked].
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w900dp-h3000dp")
class RoomDetailScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * app and repo are getters, so every access re-reads the application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<InspectorApp>()
    private val repo get() = app.repository
    /**
     * roomId is set by show(). It is read both as the route default and by the repository checks
     * in the tests.
     */
    private var roomId = 0L
    /**
     * picked is read when a launch is dispatched, not when the registry is built. Reassigning it
     * between clicks changes what the next gallery launch returns.
     */
    private var picked: List<Uri> = emptyList()

    /**
     * The setup callback runs inside the same runBlocking, with the new room id, before content is
     * set. Seeded data is therefore present on the screen's first load. flooded is passed through
     * to createObject.
     */
    private fun show(flooded: Boolean = false, setup: suspend (Long) -> Unit = {}) {
        roomId = runBlocking {
            val obj = repo.createObject("Квартира", "ул. Мира, 1", null, null, 0L, flooded = flooded)
            repo.addRoom(obj, "Кухня").also { setup(it) }
        }
        // onLaunch starts no activity; it calls dispatchResult synchronously with picked, so the
        // screen's result callback fires during the click.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?,
            ) { dispatchResult(requestCode, picked) }
        }
        // The owner is provided through LocalActivityResultRegistryOwner, so launchers registered
        // inside the screen use this registry rather than the activity's. LocalAppLock is supplied
        // from app.appLock in the same provider.
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        rule.setContent {
            CompositionLocalProvider(LocalAppLock provides app.appLock, LocalActivityResultRegistryOwner provides owner) {
                val nav = rememberNavController()
                NavHost(nav, "room/{roomId}") {
                    composable(
                        "room/{roomId}",
                        listOf(navArgument("roomId") { type = NavType.LongType; defaultValue = roomId }),
                    ) { RoomDetailScreen(repo, nav) }
                }
            }
        }
        // Waiting for the room name makes every test start only after the initial load has
        // rendered.
        waitText("Кухня")
    }

    /**
     * The wait ends when the emptiness of the matching node list equals gone. gone=false waits for
     * a node to appear; gone=true waits for it to disappear.
     */
    private fun waitFor(matcher: SemanticsMatcher, gone: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() == gone }
    private fun waitText(text: String, gone: Boolean = false) = waitFor(hasText(text), gone)
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Adding hasClickAction narrows the match to the clickable node. onNode fails when the same
     * text also appears in a non-clickable node.
     */
    private fun clickRow(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Each image is an 8×8 JPEG in the cache dir, returned as a file URI. nanoTime in the name
     * keeps files from successive calls apart.
     */
    private fun images(n: Int) = List(n) { i ->
        File(app.cacheDir, "pick_${System.nanoTime()}_$i.jpg").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }.let(Uri::fromFile)
    }

    /**
     * The test expects the comma decimal "12,5" to be stored as 12.5 and "2.7" as 2.7. The stray
     * letter in "4a" is dropped, so 4 is stored and the field shows 4, and area stays null.
     */
    @Test fun measuresAndCountsSaved() {
        show()
        rule.onNodeWithText("Периметр, м").performTextReplacement("12,5")
        rule.onNodeWithText("Высота, м").performTextReplacement("2.7")
        rule.onNodeWithText("Ванны").performTextInput("1")
        rule.onNodeWithText("Розетки").performTextInput("4a")
        rule.waitUntil(10_000) {
            runBlocking { repo.getRoom(roomId) }!!.let {
                it.perimeter == 12.5 && it.height == 2.7 && it.bathCount == 1 && it.socketCount == 4 && it.area == null
            }
        }
        rule.onNodeWithText("Розетки").assertTextContains("4")
    }

    @Test fun openingFromPresetChangesGeometryThenDeleted() {
        show {
            repo.updateRoom(repo.getRoom(it)!!.copy(perimeter = 10.0, height = 2.5))
            repo.addZoneRemedy(repo.getOrCreateZone(it, "Стены"), "Смена обоев", "кв.м.", null, null)
        }
        // The expected 25 кв.м. is perimeter 10 × height 2.5 and shows on the wallpaper remedy,
        // which was given no quantity.
        waitText("25 кв.м.")
        click("+ Дверь")
        click("770 × 2070 мм — 1,59 м²")
        // The 770 × 2070 mm door is 0.77 × 2.07 = 1.5939 m², shown as 1,59. The wall quantity then
        // drops to 25 − 1.59 = 23.41.
        waitText("Дверь: 1,59 м²")
        waitText("23,41 кв.м.")
        click("Дверь: 1,59 м²")
        click("Удалить")
        waitText("Дверь: 1,59 м²", gone = true)
        // Deleting the opening restores the full 25 кв.м.
        waitText("25 кв.м.")
    }

    @Test fun zoneAddedRenamedAndDeleted() {
        show()
        click("Добавить раздел")
        click("Потолок")
        // The zone's delete button appearing signals that the new "Потолок" section was created.
        waitFor(hasContentDescription("Удалить раздел"))
        rule.onNodeWithContentDescription("Переименовать раздел").performClick()
        // The edit field is found by its set-text action and its current text, "Потолок", then
        // replaced.
        rule.onNode(hasSetTextAction() and hasText("Потолок")).performTextReplacement("Потолок кухни")
        click("Сохранить")
        waitText("Потолок кухни")
        rule.onNodeWithContentDescription("Удалить раздел").performClick()
        waitText("Потолок кухни", gone = true)
        // Deleting the only section must leave the room with zero zones in the repository.
        assertEquals(0, runBlocking { repo.loadZonesWithDefects(roomId) }.size)
    }

    @Test fun defectsFromCatalogueAndTypedDuplicateRefusedDeletedWithPhoto() {
        val photo = images(1).single().path!!
        // The seeded defect has one photo, so it shows "Фото: 1/6" against a six-photo limit.
        show(flooded = true) {
            val d = repo.addDefectEntry(repo.getOrCreateZone(it, "Стены"), null, "Старый дефект", null)
            repo.addPhoto(d, photo)
        }
        waitText("Фото: 1/6")
        click("+ Дефект")
        rule.onNodeWithText("по показаниям влагомера", substring = true).performScrollTo().performClick()
        // The value "18 %" entered for the moisture entry is appended in parentheses to the
        // catalogue text, as awaited next.
        rule.onNodeWithText("Значение").performTextInput("18 %")
        click("Добавить")
        waitText("Повышенная влажность конструкций стен по показаниям влагомера (18 %)")
        // The same typed description is added twice. The second attempt must be refused with the
        // duplicate message, leaving one "Скол плитки" node.
        repeat(2) {
            click("+ Дефект")
            rule.onNodeWithText("Описание").performScrollTo().performTextInput("Скол плитки")
            click("Добавить")
            waitText("Скол плитки")
        }
        waitText("Такой дефект в этом разделе уже есть — фото добавляйте в него")
        assertEquals(1, count("Скол плитки"))
        // The first delete button belongs to the seeded defect. Deleting it must also remove its
        // photo file, leaving the moisture and chip defects.
        rule.onAllNodesWithContentDescription("Удалить дефект").onFirst().performClick()
        waitText("Старый дефект", gone = true)
        rule.waitUntil(10_000) { !File(photo).exists() }
        assertEquals(2, runBlocking { repo.loadZonesWithDefects(roomId) }.single().defects.size)
    }

    @Test fun remediesAddedQuantityChangedDeleted() {
        show { repo.getOrCreateZone(it, "Пол") }
        click("Добавить работы")
        waitFor(hasText("Пол") and hasClickAction())
        // The clickable zone row is chosen first, then two methods are ticked before "Добавить".
        clickRow("Пол")
        clickRow("Смена линолеума")
        clickRow("Очистка поверхности основания пола")
        click("Добавить")
        waitText("Смена линолеума")
        clickRow("Очистка поверхности основания пола")
        // "7,5" is expected to be stored as 7.5 on the remedy that was clicked.
        rule.onNodeWithText("Количество, кв.м.").performTextReplacement("7,5")
        click("Сохранить")
        waitText("7,5 кв.м.")
        rule.onAllNodesWithContentDescription("Удалить работу").onFirst().performClick()
        waitText("Смена линолеума", gone = true)
        val left = runBlocking { repo.loadZonesWithDefects(roomId) }.single().remedies.single()
        // After the first remedy is deleted, only the cleaning remedy remains, with quantity 7.5.
        assertEquals("Очистка поверхности основания пола" to 7.5, left.method to left.quantity)
    }

    @Test fun defectPhotosFromGalleryAtMostSixThenDeleted() {
        show { repo.addDefectEntry(repo.getOrCreateZone(it, "Пол"), null, "Царапины", null) }
        val dir = File(app.getExternalFilesDir(null), "photos")
        // Files already in the photos dir from earlier tests are snapshotted so only this test's
        // copies are compared.
        val before = dir.listFiles().orEmpty().toSet()
        picked = images(5)
        waitFor(hasContentDescription("Галерея для дефекта"))
        rule.onNodeWithContentDescription("Галерея для дефекта").performClick()
        waitText("Фото: 5/6")
        // With 5 of 6 used, two more picks fill the sixth slot and the seventh is refused.
        picked = images(2)
        rule.onNodeWithContentDescription("Галерея для дефекта").performClick()
        waitText("Фото: 6/6")
        val paths = runBlocking { repo.loadZonesWithDefects(roomId) }.single().defects.single().photos.map { it.filePath }
        assertEquals(6, paths.distinct().size)
        // The refused 7th copy is deleted too.
        assertEquals(paths.toSet(), (dir.listFiles().orEmpty().toSet() - before).map { it.path }.toSet())
        rule.onAllNodesWithContentDescription("Удалить фото").onFirst().performClick()
        waitText("Фото: 5/6")
        // Deleting a photo must remove its file, not only the database row.
        rule.waitUntil(10_000) { !File(paths.first()).exists() }
    }

    /**
     * NATIVE graphics mode runs real bitmap code, so the copy's dimensions come from actual pixel
     * data. The 8×4 JPEG is tagged with EXIF orientation 6, meaning rotate 90° clockwise. An
     * upright copy must therefore decode as 4 wide and 8 high. inJustDecodeBounds reads only those
     * sizes.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun sidewaysGalleryPhotoIsSavedUpright() {
        val sideways = File(app.cacheDir, "sideways.jpg").apply {
            outputStream().use { Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            ExifInterface(this).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        }
        val copy = PhotoStorage.copyFromUri(app, Uri.fromFile(sideways))!!
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(copy.path, bounds)
        assertEquals(4 to 8, bounds.outWidth to bounds.outHeight)
    }

    @Test fun poolPhotoAssignedToTwoDefectsThenUnassignedAndDeleted() {
        show {
            val z = repo.getOrCreateZone(it, "Стены")
            repo.addDefectEntry(z, null, "Пятна", null)
            repo.addDefectEntry(z, null, "Порыв", null)
        }
        picked = images(2)
        click("Галерея")
        // Two gallery picks go into the room pool, which allows up to 20 photos.
        waitText("Фото помещения: 2/20")
        // The first "Дефект" button opens the assignment dialog for one pool photo, where both
        // defects are ticked.
        rule.onAllNodes(hasText("Дефект")).onFirst().performClick()
        clickRow("Пятна")
        clickRow("Порыв")
        click("Сохранить")
        // The "и ещё 1" label shows that the photo is linked to a second defect, and each of the
        // two defects counts one photo.
        waitFor(hasText("и ещё 1", substring = true))
        assertEquals(2, count("Фото: 1/6"))
        rule.onNode(hasText("и ещё 1", substring = true)).performClick()
        // Unticking "Порыв" leaves the photo linked only to "Стены: Пятна", so one defect still
        // shows 1/6.
        clickRow("Порыв")
        click("Сохранить")
        waitText("Стены: Пятна")
        assertEquals(1, count("Фото: 1/6"))
        // Assigned photos sort after unassigned ones: the last is the assigned one.
        rule.onAllNodesWithContentDescription("Удалить из пула").onLast().performClick()
        waitText("Фото помещения: 1/20")
        waitText("Фото: 1/6", gone = true)
        // Deleting the linked photo from the pool must remove it from the defect as well, and the
        // remaining pool photo has no links.
        assertTrue(runBlocking { repo.loadRoomPhotos(roomId) }.single().links.isEmpty())
    }
}
