package ru.allevik.apartmentinspector

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.allevik.apartmentinspector.stubs.CloudStubServer
import ru.allevik.apartmentinspector.stubs.FakeAndroidKeyStore
import ru.allevik.apartmentinspector.stubs.YandexDiskStubServer
import ru.allevik.apartmentinspector.yadisk.YandexDiskClient
import java.io.File

/**
 * The start: runs the real InspectorApp and MainActivity in their host, Robolectric, beside the
 * stand-ins of stubs/ on 127.0.0.1 (the company server with stubs/accounts.json, Yandex.Disk, the
 * device keystore). Prints the texts the screen shows and writes a PNG screenshot.
 *
 *     mvn -B -q test -Dtest=StartApp [-Dlogin=demo -Dpassword=demo] [-Dscreenshot=FILE]
 *
 * With a login and password it signs in through the login screen first, so the object list shows.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        val cloudServer = CloudStubServer(CloudStubServer.accountsFile()).start(0)
        val yandexServer = YandexDiskStubServer().start()
        YandexDiskClient.apiUrl = yandexServer.apiUrl
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val login = System.getProperty("login").orEmpty()
                if (login.isNotEmpty()) signIn("http://127.0.0.1:${cloudServer.port}", login)
                compose.waitForIdle()
                show(scenario)
            }
        } finally {
            yandexServer.stop()
            cloudServer.stop()
        }
    }

    private fun signIn(url: String, login: String) {
        fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
        field("Адрес сервера").performTextReplacement(url)
        field("Логин").performTextReplacement(login)
        field("Пароль").performTextReplacement(System.getProperty("password").orEmpty())
        compose.onNode(hasText("Войти")).performClick()
        val app = ApplicationProvider.getApplicationContext<InspectorApp>()
        compose.waitForIdle()
        // Signed in, or the button is back from "Вход…" with the failure message on the screen.
        compose.waitUntil(20_000) {
            app.cloud.session.value != null || compose.onAllNodes(hasText("Войти")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>) {
        val texts = compose.onAllNodes(SemanticsMatcher("text") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
        println("=== Экран ===")
        texts.filter { it.isNotBlank() }.forEach(::println)
        val file = File(System.getProperty("screenshot") ?: "target/start-screen.png").absoluteFile
        file.parentFile?.mkdirs()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("=== Снимок экрана: $file ===")
    }
}
