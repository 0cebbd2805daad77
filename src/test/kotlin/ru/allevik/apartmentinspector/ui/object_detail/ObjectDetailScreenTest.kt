/*
 * Runs ObjectDetailScreen inside a small NavHost with the app's real repository and cloud manager,
 * plus a TestCloud stub server. Data is seeded through the repository on the IO dispatcher, and
 * then the screen is composed. The screen reads the object id from its start destination's default
 * argument. The other destinations are empty and only let the tests read the current route after a
 * click. Waits poll semantics nodes, because Room delivers rows asynchronously. Results are
 * checked both on screen and in the repository or the stub server.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.allevik.apartmentinspector.InspectorApp
import ru.allevik.apartmentinspector.TestCloud
import ru.allevik.apartmentinspector.report.ReportFormat
import ru.allevik.apartmentinspector.report.smeta.SmetaAssets
import ru.allevik.apartmentinspector.report.smeta.SmetaAutoFill
import ru.allevik.apartmentinspector.report.smeta.SmetaCalculator
import ru.allevik.apartmentinspector.ui.estimate.money

/** Экран объекта в маленьком NavHost с настоящими view-model, репозиторием и заглушкой облака. */
@RunWith(AndroidJUnit4::class)
class ObjectDetailScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<InspectorApp>()
    /**
     * A getter, so each use reads the repository from the current application instance.
     */
    private val repo get() = app.repository
    private lateinit var cloud: TestCloud
    private lateinit var nav: NavHostController

    @Before fun setUp() { cloud = TestCloud.start() }
    @After fun tearDown() { cloud.stop() }

    /** Room refuses queries on the main thread, which is the test thread under Robolectric. */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Creates an object without a passport, so only the customer and the address line are shown
     * for it.
     */
    private fun newObject(): Long =
        io { repo.createObject("Квартира 12", "г. Тверь, ул. Мира, 5", "Иванов И. И.", null, 0L) }

    /** Комната с одной зоной и работой «Штукатурка стен» 10 м² (даёт объём в смету ГЭСН). */
    private fun plasteredRoom(objectId: Long) = io {
        val zone = repo.addZone(repo.addRoom(objectId, "Комната"), "Стены")
        repo.addZoneRemedy(zone, "Штукатурка стен", "м2", 10.0, "")
    }

    private fun show(objectId: Long) = rule.setContent {
        nav = rememberNavController()
        // The route's objectId argument defaults to the tested id, so the screen starts on that
        // object without any navigate call.
        NavHost(nav, startDestination = "object/{objectId}") {
            composable(
                "object/{objectId}",
                listOf(navArgument("objectId") { type = NavType.LongType; defaultValue = objectId }),
            ) { ObjectDetailScreen(repo, app.cloud, nav) }
            // Empty destinations exist only so clicks can navigate to them and the test can read
            // the resulting route.
            composable("room/{roomId}", listOf(navArgument("roomId") { type = NavType.LongType })) {}
            composable("object/{objectId}/estimate") {}
            composable("object/{objectId}/reports") {}
        }
    }

    /**
     * Matches text as a substring and can also wait for the text to disappear, up to the given
     * timeout.
     */
    private fun waitText(text: String, present: Boolean = true, timeout: Long = 10_000) = rule.waitUntil(timeout) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** The lazy list composes only the rows on screen; the row may still be on its way from Room.
     * Node queries also run the main looper, which Room's coroutines resume on. */
    private fun scrollTo(text: String) = rule.waitUntil(10_000) {
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /**
     * The route pattern of the current destination, e.g. "room/{roomId}", or null before the
     * NavHost is composed.
     */
    private val route get() = nav.currentBackStackEntry?.destination?.route

    @Test fun editedDetailsAreSavedAndShown() {
        val id = newObject()
        show(id)
        waitText("Заказчик: Иванов И. И.")
        rule.onNodeWithContentDescription("Редактировать объект").performClick()
        rule.onNodeWithText("Название").performTextReplacement("Квартира 14")
        // A blank customer name is saved as null, which removes the "Заказчик:" line.
        rule.onNodeWithText("Заказчик (ФИО)").performTextReplacement(" ")
        rule.onNodeWithText("Паспорт заказчика").performTextReplacement("45 01 № 123456")
        rule.onNodeWithText("Улица (для заключения)").performTextReplacement("ул. Мира")
        rule.onNodeWithText("Дом").performTextReplacement("5")
        rule.onNodeWithText("Квартира").performTextReplacement("14")
        rule.onNodeWithText("Сохранить").performClick()

        // The conclusion address combines street, house and apartment as "ул. Мира, д. 5, кв. 14".
        waitText("Для заключения: ул. Мира, д. 5, кв. 14")
        rule.onNodeWithText("Паспорт: 45 01 № 123456").assertExists()
        waitText("Заказчик:", present = false)
        val saved = io { repo.observeObject(id).first() }!!
        assertEquals("Квартира 14", saved.title)
        assertNull(saved.clientName)
        assertEquals("14", saved.zaklApartmentNumber)
    }

    @Test fun roomIsAddedCountedOpenedAndDeleted() {
        val id = newObject()
        io {
            val bath = repo.addRoom(id, "Ванная")
            val defect = repo.addDefectEntry(repo.addZone(bath, "Стены"), null, "Трещина", "СП 71.13330")
            repo.addPhoto(defect, "/tmp/1.jpg")
            repo.addPhoto(defect, "/tmp/2.jpg")
            repo.addZone(bath, "Пол")
        }
        show(id)
        // Two zones, one defect, and the two photos attached to that defect.
        waitText("Зон: 2 · Дефектов: 1 · Фото: 2")

        rule.onNodeWithText("Добавить помещение").performClick()
        // The surrounding spaces are trimmed: the room is later found by the exact name "Кухня".
        rule.onNodeWithText("Название помещения").performTextReplacement("  Кухня ")
        rule.onNodeWithText("Добавить").performClick()
        scrollTo("Кухня")
        val kitchen = io { repo.observeRooms(id).first() }.single { it.name == "Кухня" }
        waitText("Зон: 0 · Дефектов: 0 · Фото: 0")

        rule.onNodeWithText("Кухня").performClick()
        rule.runOnIdle {
            assertEquals("room/{roomId}", route)
            // The clicked room's database id arrives as the roomId argument.
            assertEquals(kitchen.id, nav.currentBackStackEntry?.arguments?.getLong("roomId"))
            nav.popBackStack()
        }
        // To the list's end (the trailing spacer), where the last row clears the report button.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
        // The match is restricted to the delete icon whose parent shows "Кухня", since each room
        // row has its own delete icon.
        rule.onNode(hasContentDescription("Удалить помещение") and hasParent(hasText("Кухня"))).performClick()
        rule.onNodeWithText("Удалить").performClick()
        waitText("Кухня", present = false)
        assertEquals(listOf("Ванная"), io { repo.observeRooms(id).first() }.map { it.name })
    }

    @Test fun totalCardShowsGesnTotalWithVatAndOpensEstimate() {
        val id = newObject()
        plasteredRoom(id)
        val expected = io {
            val params = SmetaAutoFill.fromDefects(repo.loadReportData(id)!!).params
            // The expected value includes the stored index overrides, as the screen's total does.
            SmetaCalculator.calculate(SmetaAssets.model(app), params, repo.getSmetaIndexOverrides()).totalWithVat
        }
        assertTrue(expected > 0.0)
        show(id)
        waitText("Сметная стоимость с НДС: ${money(expected)}")
        rule.onNodeWithText("Смета ГЭСН").performClick()
        rule.runOnIdle { assertEquals("object/{objectId}/estimate", route) }
    }

    @Test fun reportInAllowedFormatsIsWrittenSentAndShown() {
        io { cloud.signIn(app) }
        val id = newObject()
        plasteredRoom(id)
        show(id)
        // The unmerged tree is searched because the label sits inside a merged clickable node.
        rule.onNodeWithText("Отчёт", useUnmergedTree = true).performClick()
        ReportFormat.entries.forEach { rule.onNodeWithText(it.title).assertExists() }
        rule.onNodeWithText("Сформировать").performClick()

        waitText("Отчёт готов", timeout = 60_000)
        // Collects every displayed text that looks like a .docx or .xlsx file name. The ready
        // sheet lists one per format, four in all.
        val names = rule.onAllNodesWithText(".", substring = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
            .filter { Regex(""".+\.(docx|xlsx)$""").matches(it) }
        assertEquals(4, names.size)
        val uuid = io { repo.getObjectUuid(id) }!!
        // Each file must have been uploaded to the stub server under the object's uuid.
        names.forEach { assertNotNull(it, cloud.server.document(uuid, it)) }
        rule.onNodeWithText("Отправлено на сервер компании: 4").assertExists()
        rule.onNodeWithText("Открыть отчёты").performClick()
        rule.runOnIdle { assertEquals("object/{objectId}/reports", route) }
    }

    @Test fun noTemplatesMeansTheSheetOffersNoFormat() {
        // This account has no report templates, so the sheet offers no formats and no generate
        // button.
        io { cloud.signIn(app, TestCloud.PLAIN, TestCloud.PLAIN_PASSWORD) }
        show(newObject())
        rule.onNodeWithText("Отчёт", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Для вашего аккаунта не подключено ни одного шаблона отчёта").assertExists()
        ReportFormat.entries.forEach { rule.onNodeWithText(it.title).assertDoesNotExist() }
        rule.onNodeWithText("Сформировать").assertDoesNotExist()
    }
}
