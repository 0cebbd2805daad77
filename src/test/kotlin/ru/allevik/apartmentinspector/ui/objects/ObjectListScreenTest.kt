/*
 * Tests the «Объекты» screen wired as the app does it: a view model from AppViewModelFactory, the
 * real repository, and a CloudManager talking to a TestCloud stub. show signs in first and then
 * composes the screen. The screen's navigation callbacks only record their arguments into opened
 * and calls, which the tests assert on. await polls conditions itself, calling waitForIdle on each
 * pass, because the rule's own waiting does not run the main looper here. The tests cover creation
 * quota, folder chips, deletion, sync, logout and the top bar buttons.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.assertCountEquals
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.allevik.apartmentinspector.InspectorApp
import ru.allevik.apartmentinspector.TestCloud
import ru.allevik.apartmentinspector.cloud.SyncStatus
import ru.allevik.apartmentinspector.ui.AppViewModelFactory

/** Экран «Объекты» с настоящими view-model, репозиторием и CloudManager против заглушки сервера. */
@RunWith(AndroidJUnit4::class)
class ObjectListScreenTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var cloud: TestCloud
    private val app get() = ApplicationProvider.getApplicationContext<InspectorApp>()
    /**
     * Ids passed to the open-object callback, in call order.
     */
    private val opened = mutableListOf<Long>()
    /**
     * Names recorded by the catalog, index and Yandex Disk callbacks.
     */
    private val calls = mutableListOf<String>()

    @Before fun setUp() { cloud = TestCloud.start() }
    @After fun tearDown() { cloud.stop() }

    /** Вход (пароли учётных записей заглушки совпадают с логинами) и экран, собранный как в AppNavGraph. */
    private fun show(user: String = TestCloud.DEMO) {
        // The stub accounts' passwords equal their logins, so the user name is passed twice.
        runBlocking { cloud.signIn(app, user, user) }
        rule.setContent {
            val vm: ObjectListViewModel = viewModel(
                factory = AppViewModelFactory(app.repository) { ObjectListViewModel(it, app.cloud) }
            )
            ObjectListScreen(
                vm, { opened += it }, { calls += "catalog" }, { calls += "index" }, { calls += "yandex" },
                lockEnabled = false, lockAvailable = true, onToggleLock = {},
            )
        }
    }

    private fun objects() = runBlocking { app.repository.observeObjects().first() }
    private fun folders() = runBlocking { app.repository.observeFolders().first() }
    private fun addObject(title: String, folderId: Long? = null) =
        runBlocking { app.repository.createObject(title, "ул. Мира, 1", null, null, 0L, folderId = folderId) }

    /** Ждёт условие, прокручивая главный поток (ожидание правила под Robolectric его не прокручивает). */
    private fun await(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        // Retries every 20 ms until the condition holds, and fails with a message once the timeout
        // passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            rule.waitForIdle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "Условие не выполнилось за $timeoutMs мс" }
            Thread.sleep(20)
        }
    }
    /**
     * When gone is true, it waits until no node matches the matcher.
     */
    private fun waitFor(matcher: SemanticsMatcher, gone: Boolean = false) =
        await { rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() == gone }
    private fun waitText(text: String, gone: Boolean = false) = waitFor(hasText(text), gone)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun swipeCard(title: String) {
        // Swiping a card left reveals its action icons, such as delete and move to folder.
        rule.onNodeWithText(title).performTouchInput { swipeLeft() }
        rule.waitForIdle()
    }
    private fun createInDialog(title: String) {
        rule.onNodeWithContentDescription("Новый объект").performClick()
        rule.onNodeWithText("Название").performTextInput(title)
        click("Создать")
    }

    /** Кнопки верхней панели после кнопки синхронизации: каталог, индексы, Я.Диск, [тест], меню. */
    private fun topBarButtons() = rule.onAllNodes(
        hasClickAction() and hasAnySibling(hasContentDescription("Синхронизировано", substring = true))
    )

    @Test fun createdObjectOpensAndFolderChipsFilterWithCounts() {
        show()
        val folder = runBlocking { app.repository.addFolder("Сдача") }
        addObject("В папке", folder)
        createInDialog("Кв. 7")
        // A newly created object is opened right away through the callback.
        await { opened.isNotEmpty() }
        val created = objects().single { it.id == opened.single() }
        assertEquals("Кв. 7", created.title)
        assertEquals(TestCloud.DEMO, created.createdBy)
        assertTrue(created.inspectionDate > 0)
        // The demo account allows five inspections, five spends exhaust it in the next test, and
        // this one creation leaves four.
        assertEquals(4, app.cloud.inspectionsLeft())
        // Chips show counts: both objects under «Все», one in the folder and one without.
        waitText("Все (2)")
        click("Сдача (1)")
        waitText("Кв. 7", gone = true)
        rule.onNodeWithText("В папке").assertExists()
        click("Без папки (1)")
        waitText("В папке", gone = true)
        click("Кв. 7")
        // The object id is recorded twice: once when it opens after creation, and again when its
        // card is tapped.
        assertEquals(listOf(created.id, created.id), opened)
    }

    @Test fun noInspectionsLeftRefusesCreationWithMessage() {
        show()
        repeat(5) { app.cloud.spendInspection() }
        createInDialog("Лишний")
        waitText("Осмотры закончились")
        rule.onNodeWithText("Закончились доступные осмотры", substring = true).assertExists()
        // The creation dialog is replaced by the message.
        rule.onNodeWithText("Новый объект").assertDoesNotExist()
        click("Понятно")
        waitText("Осмотры закончились", gone = true)
        // A refused creation stores nothing and opens nothing.
        assertTrue(objects().none { it.title == "Лишний" })
        assertTrue(opened.isEmpty())
    }

    @Test fun deleteNeedsConfirmation() {
        show()
        addObject("Удаляемый")
        waitText("Удаляемый")
        swipeCard("Удаляемый")
        rule.onNodeWithContentDescription("Удалить").performClick()
        click("Отмена")
        // Cancel closes the confirmation and keeps the object.
        waitText("Удалить объект?", gone = true)
        assertTrue(objects().any { it.title == "Удаляемый" })
        swipeCard("Удаляемый")
        rule.onNodeWithContentDescription("Удалить").performClick()
        click("Удалить")
        waitText("Удаляемый", gone = true)
        assertTrue(objects().none { it.title == "Удаляемый" })
    }

    @Test fun folderCreatedRenamedFilledAndDeleted() {
        show()
        addObject("Кв. 3")
        click("Новая папка")
        rule.onNodeWithText("Название").performTextInput("Сдача")
        click("Сохранить")
        waitText("Сдача (0)")
        click("Сдача (0)") // выбранный чип открывает диалог папки
        rule.onNodeWithText("Сдача").performTextReplacement("Приёмка")
        click("Сохранить")
        waitText("Приёмка (0)")
        click("Все (1)")
        swipeCard("Кв. 3")
        rule.onNodeWithContentDescription("Переместить в папку").performClick()
        click("Приёмка")
        waitText("Приёмка (1)")
        val folderId = folders().single { it.name == "Приёмка" }.id
        assertEquals(folderId, objects().single { it.title == "Кв. 3" }.folderId)
        click("Приёмка (1)")
        // The first click selects the chip; clicking the selected chip opens the folder dialog.
        click("Приёмка (1)")
        click("Удалить")
        rule.onNodeWithText("Удалить папку «Приёмка»?").assertExists()
        click("Удалить")
        waitText("Без папки (1)")
        assertTrue(folders().none { it.name == "Приёмка" })
        // Deleting a folder keeps its objects and clears their folderId.
        assertNull(objects().single { it.title == "Кв. 3" }.folderId)
    }

    @Test fun syncButtonSyncsAndLogoutConfirmsWithUnsentCount() {
        show()
        addObject("Синхр")
        // Creating an object queues changes for sync.
        await { runBlocking { app.cloud.pendingChanges() } > 0 }
        rule.onNodeWithContentDescription("Синхронизировано", substring = true).performClick()
        await {
            runBlocking { app.cloud.pendingChanges() } == 0 && app.cloud.status.value is SyncStatus.Synced
        }
        // A second client pulling from revision 0 sees the object's title, so the change reached
        // the server.
        assertTrue(cloud.otherDevice().pull(0).changes.any { it.optJSONObject("data")?.optString("title") == "Синхр" })
        waitFor(hasContentDescription("Синхронизировано", substring = true))

        addObject("Не отправлен")
        val pending = runBlocking { app.cloud.pendingChanges() }
        assertTrue(pending > 0)
        // The last top bar button is the menu.
        topBarButtons().onLast().performClick()
        click("Выйти из аккаунта")
        // The logout confirmation shows how many changes are not yet sent.
        waitFor(hasText("Не отправлено изменений: $pending.", substring = true))
        click("Выйти")
        await { app.cloud.session.value == null }
        // Logout clears the local objects.
        assertTrue(objects().isEmpty())
    }

    @Test fun topBarButtonsOpenScreensAndDemoTestDialogGeneratesObject() {
        show()
        val buttons = topBarButtons()
        buttons.assertCountEquals(5)
        (0..3).forEach { buttons[it].performClick() }
        assertEquals(listOf("catalog", "index", "yandex"), calls)
        click("Создать объект")
        // Generating the demo object can take a while, so this wait allows 60 seconds.
        await(60_000) { opened.isNotEmpty() }
        val obj = objects().single { it.id == opened.single() }
        assertTrue(obj.title.startsWith("ТЕСТ кв."))
        assertTrue(runBlocking { app.repository.observeRooms(obj.id).first() }.size >= 4)
    }

    @Test fun testDataButtonOnlyForDemoAccounts() {
        show(TestCloud.PLAIN)
        // Without the demo test button, only four buttons remain.
        topBarButtons().assertCountEquals(4)
    }
}
