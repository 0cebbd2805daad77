/*
 * Shows the locked-app screen and asks the lock to verify the user, once automatically when the
 * screen appears and again on each button press. Both calls pass the same title and an empty
 * callback, so the screen itself does nothing with the outcome.
 */
package ru.allevik.apartmentinspector.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.withResumed

/**
 * One title for both prompts, so the automatic check and the manual check look the same.
 */
private const val PROMPT_TITLE = "Вход в приложение"

/** Экран закрытого замка: сразу показывает проверку, кнопка показывает её снова. */
@Composable
fun LockScreen(appLock: AppLock, activity: FragmentActivity) {
    // The prompt needs a resumed activity: after a return from the background the screen may be
    // composed before onResume.
    LaunchedEffect(Unit) {
        // withResumed suspends until the lifecycle is at least RESUMED. Because the effect is
        // keyed on Unit, this runs once each time the screen enters composition.
        activity.lifecycle.withResumed { appLock.prompt(activity, PROMPT_TITLE) {} }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(64.dp))
        Text("Приложение заблокировано", style = MaterialTheme.typography.titleLarge)
        // A press prompts at once, without waiting on the lifecycle.
        Button(onClick = { appLock.prompt(activity, PROMPT_TITLE) {} }) {
            Text("Разблокировать")
        }
    }
}
