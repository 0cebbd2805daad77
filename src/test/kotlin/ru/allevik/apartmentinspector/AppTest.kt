package ru.allevik.apartmentinspector

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.allevik.apartmentinspector.ui.objects.syncStatusText

/** The app as started from MainActivity: the first start and one walk through every screen as a user goes. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<InspectorApp>()
    private lateinit var cloud: TestCloud

    @Before fun setUp() { cloud = TestCloud.start() }
    @After fun tearDown() {
        if (app.cloud.session.value != null) runBlocking { app.cloud.logout() }
        cloud.stop()
    }

    /** Waits for a text, idling the main looper (the rule's waitUntil does not run it under Robolectric). */
    private fun waitText(text: String) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            compose.waitForIdle()
            if (compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()) return
            check(System.currentTimeMillis() < end) { "«$text» не появился" }
            Thread.sleep(20)
        }
    }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /** Scrolls the room's list to a control below the measures, then taps it. */
    private fun scrollClick(text: String) {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        click(text)
    }
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))
    private fun back(expect: String) { click("Назад"); waitText(expect) }

    /** The object list's top-bar buttons beside the sync button: catalogue, indexes, Yandex.Disk, … */
    private fun topBarButton(index: Int) = compose.onAllNodes(
        hasClickAction() and hasAnySibling(hasContentDescription(syncStatusText(app.cloud.status.value)))
    )[index]

    @Test fun freshStartSignInAndWalkThroughTheApp() {
        // A fresh database is seeded; nobody is signed in, so the login screen shows.
        assertTrue(runBlocking(Dispatchers.IO) { app.repository.getPriceMap() }.isNotEmpty())
        waitText("Вход")
        field("Адрес сервера").performTextReplacement(cloud.url)
        field("Логин").performTextReplacement(TestCloud.DEMO)
        field("Пароль").performTextReplacement(TestCloud.DEMO_PASSWORD)
        click("Войти")
        waitText("Объектов нет")

        // An object is created and opens; a room is added and opened.
        compose.onNodeWithContentDescription("Новый объект").performClick()
        field("Название").performTextReplacement("Кв. 12")
        click("Создать")
        waitText("Добавить помещение")
        click("Добавить помещение")
        field("Название помещения").performTextReplacement("Кухня")
        click("Добавить")
        waitText("Кухня")
        click("Кухня")

        // A zone and a typed defect in the room.
        waitText("Размеры и приборы")
        scrollClick("Добавить раздел")
        click("Потолок")
        waitText("Потолок")
        scrollClick("+ Дефект")
        compose.onNodeWithText("Описание").performScrollTo().performTextReplacement("Трещина в углу")
        click("Добавить")
        waitText("Трещина в углу")

        // Back to the object: its estimate and its reports.
        back("Смета ГЭСН")
        click("Смета ГЭСН")
        waitText(app.getString(R.string.smeta_disclaimer))
        back("Смета ГЭСН")
        compose.onNodeWithContentDescription("Отчёты объекта").performClick()
        waitText("Отчётов пока нет")
        back("Смета ГЭСН")
        back("Кв. 12")

        // The price catalogue, the index editor and the Yandex.Disk settings from the top bar.
        for ((index, title) in listOf(0 to "Таблица цен", 1 to "Индексы цен", 2 to "Яндекс.Диск")) {
            waitText("Кв. 12")
            topBarButton(index).performClick()
            waitText(title)
            back("Кв. 12")
        }
    }
}
