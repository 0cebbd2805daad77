/*
 * Root composable of the objects screen. It keeps which dialog is open in remembered local states
 * and collects the view model's flows for objects, filter, folders, counts, session and sync
 * status. The scaffold draws the folder chips and the object list. Child callbacks mostly set
 * those states, and the dialogs drawn after the scaffold read them, call the view model and clear
 * them. Chip selection goes through viewModel.setFilter, and the list redraws from the collected
 * flows.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import ru.allevik.apartmentinspector.data.InspectionObject

/**
 * Стартовый экран «Объекты»: чипы папок, список объектов, создание объекта,
 * синхронизация и меню аккаунта.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ObjectListScreen(
    viewModel: ObjectListViewModel,
    onOpenObject: (Long) -> Unit,
    onOpenCatalog: () -> Unit,
    onOpenIndexEditor: () -> Unit,
    onOpenYandexSync: () -> Unit,
    lockEnabled: Boolean,
    lockAvailable: Boolean,
    onToggleLock: () -> Unit,
) {
    val showCreateDialog = remember { ShowCreateDialogState() }
    val showTestDialog = remember { ShowTestDialogState() }
    val limitMessage = remember { LimitMessageState() }
    // Null hides the logout dialog. A number opens it and is passed to logoutText as the count of
    // unsent changes.
    val logoutPending = remember { mutableStateOf<Int?>(null) }
    val showAccountMenu = remember { mutableStateOf(false) }
    // Null hides the folder dialog. A value whose folder is null means creating a folder;
    // otherwise that folder is edited.
    val folderDialog = remember { mutableStateOf<FolderDialog?>(null) }
    // Together with objectPendingDelete, this is handed to the list content. A non-null value
    // opens the matching dialog below, which clears it again.
    val objectToMove = remember { mutableStateOf<InspectionObject?>(null) }
    val objectPendingDelete = remember { mutableStateOf<InspectionObject?>(null) }
    val objects = viewModel.objects.collectAsState()
    val filter = viewModel.filter.collectAsState()
    val folders = viewModel.folders.collectAsState()
    val counts = viewModel.counts.collectAsState()
    val session = viewModel.session.collectAsState()
    val syncStatus = viewModel.syncStatus.collectAsState()
    // Rebuilt on every recomposition from the current folders, mapping each id to its name for the
    // cards.
    val folderNames = folders.value.associate { it.id to it.name }
    // One remembered formatter in the Russian locale is shared by the cards and the create dialog,
    // so both display and parse dates the same way.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy", Locale("ru")) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The top bar actions come from ObjectListTopBarActions, which receives the same states this
    // screen reads for its dialogs, such as showTestDialog and logoutPending.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Объекты") },
                actions = {
                    with(
                        ObjectListTopBarActions(
                            onOpenCatalog, onOpenIndexEditor, onOpenYandexSync, showTestDialog, syncStatus,
                            viewModel, context, session, showAccountMenu, onToggleLock, lockAvailable,
                            lockEnabled, scope, logoutPending,
                        )
                    ) { Content() }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = remember { ShowCreateDialogClick(showCreateDialog) }) {
                Icon(Icons.Default.Add, contentDescription = "Новый объект")
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The chip order is fixed: all objects, unfiled, one chip per folder, then the
            // new-folder chip.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The count for all objects is read under key 0 of counts, and a missing entry
                // shows as 0.
                item {
                    FilterChip(
                        selected = filter.value == FolderFilter.All,
                        onClick = { viewModel.setFilter(FolderFilter.All) },
                        label = { Text("Все (${counts.value[0L] ?: 0})") },
                    )
                }
                // The count of unfiled objects is read under key -1.
                item {
                    FilterChip(
                        selected = filter.value == FolderFilter.Unfiled,
                        onClick = { viewModel.setFilter(FolderFilter.Unfiled) },
                        label = { Text("Без папки (${counts.value[-1L] ?: 0})") },
                    )
                }
                // Built once per composition of the row and then called for each folder index with
                // the lazy item scope.
                val folderBarItem = FolderBarItem(
                    folders.value, filter.value, FolderDialogClick(folderDialog),
                    SelectFolderFilterAction(viewModel), counts.value,
                )
                // Items are addressed by position with no key, and each content type comes out
                // null through DefaultContentType.
                items(
                    folders.value.size,
                    contentType = ItemContentTypeAt(DefaultContentType, folders.value),
                    itemContent = { folderBarItem(this, it) },
                )
                item {
                    AssistChip(
                        onClick = NewFolderDialogClick(folderDialog),
                        label = { Text("Новая папка") },
                        leadingIcon = { Icon(Icons.Default.CreateNewFolder, contentDescription = null) },
                    )
                }
            }
            // A centered placeholder replaces the list whenever the collected list is empty.
            if (objects.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Объектов нет")
                }
            } else {
                // Bottom padding leaves room under the last card for the floating button.
                // ObjectListContent receives state holders rather than values, including the two
                // states that open the move and delete dialogs below.
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 88.dp),
                    content = ObjectListContent(
                        objects, dateFormat, folderNames, filter, onOpenObject, objectToMove, objectPendingDelete,
                    ),
                )
            }
        }
    }

    // Cancel clears the flag here. After confirm, closing depends on OpenCreatedObjectAction and
    // LimitReachedAction, and both are given the flag.
    if (showCreateDialog.value) {
        CreateObjectDialog(
            viewModel, dateFormat,
            onDismiss = { showCreateDialog.value = false },
            onCreated = OpenCreatedObjectAction(onOpenObject, showCreateDialog),
            onRefused = LimitReachedAction(showCreateDialog, limitMessage),
        )
    }
    // The button, outside taps and back all clear the message. Because dismiss is null, only
    // "Понятно" is shown.
    limitMessage.value?.let { message ->
        val clear = ClearLimitMessageAction(limitMessage)
        ConfirmDialog("Осмотры закончились", message, "Понятно", onConfirm = clear, onDismiss = clear, dismiss = null)
    }
    // Both outcomes go through LogoutConfirmAction or CancelLogoutAction, each handed
    // logoutPending.
    logoutPending.value?.let { pending ->
        ConfirmDialog(
            "Выйти из аккаунта?", logoutText(pending), "Выйти",
            onConfirm = LogoutConfirmAction(viewModel, logoutPending),
            onDismiss = CancelLogoutAction(logoutPending),
        )
    }
    // Confirming deletes the object and then clears the state, which removes the dialog;
    // cancelling only clears it.
    objectPendingDelete.value?.let { obj ->
        ConfirmDialog(
            "Удалить объект?", "«${obj.title}» и все его данные будут удалены.", "Удалить",
            onConfirm = {
                viewModel.deleteObject(obj)
                objectPendingDelete.value = null
            },
            onDismiss = { objectPendingDelete.value = null },
        )
    }
    // The object is taken from the state when the dialog appears. A null id from the dialog is the
    // "Без папки" choice.
    objectToMove.value?.let { obj ->
        MoveToFolderDialog(
            obj, folders.value,
            onMove = { id ->
                viewModel.moveToFolder(obj, id)
                objectToMove.value = null
            },
            onDismiss = { objectToMove.value = null },
        )
    }
    // Saving adds or renames depending on whether the dialog carries a folder, and delete acts
    // only on an existing folder. Every path clears folderDialog, which closes the dialog.
    folderDialog.value?.let { dialog ->
        FolderNameDialog(
            dialog.folder,
            onSave = { name ->
                val folder = dialog.folder
                if (folder == null) viewModel.addFolder(name) else viewModel.renameFolder(folder, name)
                folderDialog.value = null
            },
            onDelete = {
                dialog.folder?.let { viewModel.deleteFolder(it) }
                folderDialog.value = null
            },
            onDismiss = { folderDialog.value = null },
        )
    }
    // The test dialog is hidden before generation starts, and generateTestObject receives
    // OpenObjectAction wrapping onOpenObject.
    if (showTestDialog.value) {
        TestDataDialog(
            context,
            onGenerate = {
                showTestDialog.value = false
                viewModel.generateTestObject(context, OpenObjectAction(onOpenObject))
            },
            onDismiss = { showTestDialog.value = false },
        )
    }
}
