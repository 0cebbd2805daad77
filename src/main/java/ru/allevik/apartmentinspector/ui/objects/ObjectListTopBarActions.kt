/*
 * Builds the action row of the object list's top bar from state holders and callbacks passed in at
 * construction. Content reads syncStatus, session and showAccountMenu during composition, so a
 * change to any of them recomposes the row. The account menu's open flag lives in showAccountMenu,
 * which is shared by the menu button, the dismiss handler and the dropdown content. logoutPending
 * and scope are not used here and are passed through to that dropdown content.
 */
package ru.allevik.apartmentinspector.ui.objects

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.allevik.apartmentinspector.cloud.CloudSession
import ru.allevik.apartmentinspector.cloud.SyncStatus

/**
 * Макет правых действий верхней панели списка объектов.
 *
 * Слева — статус синхронизации, затем кнопки каталога цен, редактора
 * индексов и Яндекс.Диска, кнопка теста появляется только в демо, а
 * последняя — меню аккаунта.  Саму иконку синхронизации поставляет
 * [SyncStatusButton]; здесь лишь композиция и обработчики.
 */
internal class ObjectListTopBarActions(
    private val onOpenPriceCatalog: () -> Unit,
    private val onOpenIndexEditor: () -> Unit,
    private val onOpenYandexDiskSync: () -> Unit,
    private val showTestDialog: MutableState<Boolean>,
    private val syncStatus: State<SyncStatus>,
    private val viewModel: ObjectListViewModel,
    private val context: Context,
    private val session: State<CloudSession?>,
    private val showAccountMenu: MutableState<Boolean>,
    private val onToggleLock: () -> Unit,
    private val lockAvailable: Boolean,
    private val lockEnabled: Boolean,
    private val scope: CoroutineScope,
    private val logoutPending: MutableState<Int?>
)
{
    /**
     * Must be called with a RowScope receiver, such as a top bar's actions slot; the buttons
     * appear left to right in call order.
     */
    @Composable
    fun RowScope.Content()
    {
        // A new SyncStatusClick is built on every recomposition, and reading syncStatus.value here
        // subscribes this row to status changes.
        SyncStatusButton(syncStatus.value, SyncStatusClick(viewModel, context, syncStatus))
        IconButton(onClick = onOpenPriceCatalog) {
            Icon(Icons.Default.Add, contentDescription = null)
        }
        IconButton(onClick = onOpenIndexEditor) {
            Icon(Icons.Default.Edit, contentDescription = null)
        }
        IconButton(onClick = onOpenYandexDiskSync) {
            Icon(Icons.Default.SwapVert, contentDescription = null)
        }
        // Кнопка тестового диалога доступна только в демо-сессии.
        if (session.value?.demo == true)
        {
            // Keyed on showTestDialog, so the handler is rebuilt only when a different state
            // object is passed. A null session also hides this button, because null == true is
            // false.
            IconButton(onClick = remember(showTestDialog) { OpenTestDialogClick(showTestDialog) }) {
                Icon(Icons.Default.CheckCircle, contentDescription = null)
            }
        }
        Box {
            // Remembered without keys, so the handler keeps the first showAccountMenu passed here.
            IconButton(onClick = remember { OpenAccountMenuClick(showAccountMenu) }) {
                Icon(Icons.Default.MoreVert, contentDescription = null)
            }
            // The menu is expanded while showAccountMenu is true. Its content builds a fresh
            // ObjectListDropdownContent each time it composes and calls that object's invoke.
            DropdownMenu(
                expanded = showAccountMenu.value,
                onDismissRequest = remember { AccountMenuDismiss(showAccountMenu) },
                content = {
                    with(ObjectListDropdownContent(
                        onToggleLock = onToggleLock,
                        lockAvailable = lockAvailable,
                        session = session,
                        lockEnabled = lockEnabled,
                        showAccountMenu = showAccountMenu,
                        scope = scope,
                        viewModel = viewModel,
                        logoutPending = logoutPending
                    )) { invoke() }
                }
            )
        }
    }
}
