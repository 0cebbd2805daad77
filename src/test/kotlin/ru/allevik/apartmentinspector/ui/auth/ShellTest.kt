/*
 * Drives MainActivity through Compose UI tests against a TestCloud stub server that is started and
 * stopped around each test. The login test types into the real form and watches the session flow
 * of the app's cloud manager, which stays null until sign-in succeeds. The lock test signs in
 * directly, calls the AppLock prompt on the UI thread, and completes it through Robolectric's
 * BiometricPrompt shadow. It then moves the activity through lifecycle states to trigger locking.
 */
package ru.allevik.apartmentinspector.ui.auth

import android.os.Looper
import androidx.biometric.BiometricPrompt
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import ru.allevik.apartmentinspector.InspectorApp
import ru.allevik.apartmentinspector.MainActivity
import ru.allevik.apartmentinspector.TestCloud

@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Read on each use through a getter, so it always returns the application context of the
     * running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<InspectorApp>()
    private lateinit var cloud: TestCloud

    @Before fun setUp() {
        cloud = TestCloud.start()
    }

    @After fun tearDown() {
        // Logs out only when a session exists, so the next test starts signed out whatever this
        // one did.
        if (app.cloud.session.value != null) runBlocking { app.cloud.logout() }
        cloud.stop()
    }

    /**
     * Reports whether any semantics node currently shows the exact text, without failing when
     * there is none.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A blank password is refused, a wrong one shows the server's message, a good one signs in. */
    @Test fun loginScreen() {
        compose.onNodeWithText("Адрес сервера").performTextInput(cloud.url)
        compose.onNodeWithText("Логин").performTextInput(TestCloud.DEMO)
        compose.onNodeWithText("Войти").performClick()
        // Checked without waiting, so the refusal appears as soon as the button is pressed.
        assertTrue(shows("Укажите пароль"))

        compose.onNodeWithText("Пароль").performTextInput("wrong")
        compose.onNodeWithText("Войти").performClick()
        compose.waitUntil(10_000) { shows("Неверный логин или пароль") }
        // A rejected password leaves no session behind.
        assertEquals(null, app.cloud.session.value)

        compose.onNodeWithText("Пароль").performTextClearance()
        compose.onNodeWithText("Пароль").performTextInput(TestCloud.DEMO_PASSWORD)
        compose.onNodeWithText("Войти").performClick()
        compose.waitUntil(10_000) { app.cloud.session.value != null }
        assertEquals(TestCloud.DEMO, app.cloud.session.value!!.username)

        // After a logout the form comes back with the last address and login filled in.
        runBlocking { app.cloud.logout() }
        compose.waitUntil(10_000) { shows("Вход") }
        assertTrue(shows(cloud.url) && shows(TestCloud.DEMO))
    }

    private fun prompt(title: String, onSuccess: () -> Unit) {
        // The prompt is started on the UI thread, where BiometricPrompt must be created.
        // waitForIdle lets it attach before it is completed.
        compose.runOnUiThread { app.appLock.prompt(compose.activity, title, onSuccess) }
        compose.waitForIdle()
    }

    private fun finishPrompt(success: Boolean) {
        if (success) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Отмена")
        // Runs the main looper so the shadow's result reaches the prompt callback before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** On and off only through a successful prompt; leaving locks; LockScreen's prompt unlocks. */
    @Test fun appLock() {
        runBlocking { cloud.signIn(app) }
        val lock = app.appLock
        val scenario = compose.activityRule.scenario
        // The shadowed biometric hardware counts as available, which is the precondition for
        // turning the lock on.
        assertTrue(lock.available.value)

        // MainActivity's toggle: the flag changes only inside the prompt's success.
        prompt("Включить защиту входа") { lock.isEnabled = true }
        // A cancelled prompt never runs onSuccess, so the flag stays off.
        finishPrompt(success = false)
        assertFalse(lock.isEnabled)
        prompt("Включить защиту входа") { lock.isEnabled = true }
        finishPrompt(success = true)
        assertTrue(lock.isEnabled && lock.unlocked.value)

        // The camera or gallery started by the app does not lock it.
        lock.suppressNextLock()
        // suppressNextLock covers only this one trip to the background. The next move to CREATED
        // does lock.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(lock.unlocked.value)
        scenario.moveToState(Lifecycle.State.RESUMED)

        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(lock.unlocked.value)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        // LockScreen appears once the locked activity is resumed, and it starts its own prompt.
        assertTrue(shows("Приложение заблокировано"))
        finishPrompt(success = true) // the prompt LockScreen shows by itself
        assertTrue(lock.unlocked.value)
        assertFalse(shows("Приложение заблокировано"))

        prompt("Отключить защиту входа") { lock.isEnabled = false }
        finishPrompt(success = false)
        assertTrue(lock.isEnabled)
        prompt("Отключить защиту входа") { lock.isEnabled = false }
        finishPrompt(success = true)
        assertFalse(lock.isEnabled)
        // The stored flag is read with a default of true, so false proves that the disable was
        // written to the "app_lock" preferences.
        assertFalse(app.getSharedPreferences("app_lock", 0).getBoolean("enabled", true))
    }
}
