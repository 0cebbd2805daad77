/*
 * Builds the items of an account dropdown menu: a disabled line showing the current cloud session
 * when one exists, a lock toggle, a sign-in hint when locking is unavailable, a logout item and a
 * logout hint. Shared mutable states passed in carry menu visibility and the logout result back to
 * the caller, and each actionable item first closes the menu by setting showAccountMenu to false.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.allevik.apartmentinspector.cloud.CloudSession

internal class ObjectListDropdownContent(
    private val onToggleLock: () -> Unit,
    private val lockAvailable: Boolean,
    private val session: State<CloudSession?>,
    private val lockEnabled: Boolean,
    private val showAccountMenu: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val viewModel: ObjectListViewModel,
    private val logoutPending: MutableState<Int?>,
) {
    /**
     * The session item is always disabled, so this handler only fills the required onClick
     * parameter.
     */
    private val sessionItemClick = DisabledSessionItemClick

    @Composable
    operator fun ColumnScope.invoke() {
        // With no session, no session line is shown.
        session.value?.let { cloudSession ->
            DropdownMenuItem(
                text = { SessionItemText(cloudSession) },
                onClick = sessionItemClick,
                enabled = false,
            )
        }
        DropdownMenuItem(
            text = { LockMenuText(lockEnabled) },
            onClick = {
                showAccountMenu.value = false
                onToggleLock()
            },
            leadingIcon = {
                Icon(
                    imageVector = if (lockEnabled) Icons.Default.Lock else Icons.Default.LockOpen,
                    contentDescription = null,
                )
            },
            enabled = lockAvailable,
        )
        // Explains why the lock item above is disabled.
        if (!lockAvailable) {
            DropdownMenuItem(
                text = { AppGuideHintMenuText(AppGuideContext.SignIn) },
                onClick = DisabledLockHintClick,
                enabled = false,
            )
        }
        DropdownMenuItem(
            text = { Text("Выйти из аккаунта") },
            onClick = {
                showAccountMenu.value = false
                scope.launch { logoutPending.value = viewModel.pendingChanges() }
            },
            leadingIcon = { Icon(Icons.Default.Logout, null) },
        )
        // Shown unconditionally as a disabled hint under the logout item.
        DropdownMenuItem(
            text = { AppGuideHintMenuText(AppGuideContext.Logout) },
            onClick = DisabledLogoutHintClick,
            enabled = false,
        )
    }
}
