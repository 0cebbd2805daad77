/*
 * Hosts the whole Compose UI and picks the screen from three observed states: the cloud session,
 * the lock's unlocked flag and the lock settings. Repository, cloud manager and lock come from
 * InspectorApp, so the same instances survive activity recreation. A lifecycle observer forwards
 * stop and resume events to the lock. The lock toggle handed to navigation changes the enabled
 * flag only from a callback given to the lock's prompt.
 */
package ru.allevik.apartmentinspector

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ru.allevik.apartmentinspector.ui.auth.LocalAppLock
import ru.allevik.apartmentinspector.ui.auth.LockScreen
import ru.allevik.apartmentinspector.ui.auth.LoginScreen
import ru.allevik.apartmentinspector.ui.nav.AppNavGraph
import ru.allevik.apartmentinspector.ui.theme.ApartmentInspectorTheme

/**
 * FragmentActivity (не просто ComponentActivity) — замок приложения
 * показывает запрос проверки поверх FragmentActivity.
 *
 * Порядок в setContent:
 *   LoginScreen → LockScreen → AppNavGraph.
 * Логин идёт ПЕРВЫМ, блокировка — ВТОРАЯ: пока сеанса нет, показывается
 * экран входа, LockScreen монтируется только при активной сессии.
 */
@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The cast throws ClassCastException unless the application class is InspectorApp;
        // Application.onCreate has already run by now, so its lateinit fields are set.
        val app = application as InspectorApp
        val repository = app.repository
        val cloud = app.cloud
        val appLock = app.appLock

        // При уходе приложения в фон закрываем замок, при возврате сообщаем
        // замку, что приложение снова на переднем плане.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) appLock.lock()
            // Two separate ifs rather than else-if; each lifecycle event can match at most one of
            // them.
            if (event == Lifecycle.Event.ON_RESUME) appLock.onForeground()
        })

        setContent {
            val windowSizeClass = calculateWindowSizeClass(this)
            CompositionLocalProvider(LocalAppLock provides appLock) {
                ApartmentInspectorTheme {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        AdaptiveContent(widthClass = windowSizeClass.widthSizeClass) {
                            // collectAsState with no initial value starts from each flow's current
                            // value, and any later change recomposes this block and may switch the
                            // shown screen.
                            val session by cloud.session.collectAsState()
                            val unlocked by appLock.unlocked.collectAsState()
                            val lockEnabled by appLock.enabled.collectAsState()
                            val lockAvailable by appLock.available.collectAsState()
                            // Copied into a local val because a delegated property cannot be
                            // smart-cast, which lets current.username below compile as non-null.
                            val current = session
                            // Branch order matters: with no session the login screen shows even
                            // when the lock reports unlocked, while a present session with
                            // unlocked false gives LockScreen.
                            when {
                                current == null -> LoginScreen(cloud = cloud)
                                !unlocked -> LockScreen(appLock = appLock, activity = this)
                                else -> key(current.username) {
                                    // Because this sits inside key(current.username), signing in
                                    // as a different user discards all remembered navigation state
                                    // of the previous account.
                                    AppNavGraph(
                                        repository = repository,
                                        cloud = cloud,
                                        lockEnabled = lockEnabled,
                                        lockAvailable = lockAvailable,
                                        onToggleLock = {
                                            if (appLock.isEnabled) {
                                                // This toggle never flips the flag directly; it
                                                // changes only inside the callback handed to prompt.
                                                appLock.prompt(this, "Отключить защиту входа", {
                                                    appLock.isEnabled = false
                                                })
                                            } else {
                                                appLock.prompt(this, "Включить защиту входа", {
                                                    appLock.isEnabled = true
                                                })
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
