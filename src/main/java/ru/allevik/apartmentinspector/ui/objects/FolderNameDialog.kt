/*
 * Shows one of two alert dialogs for a folder: the create or edit form, or a delete confirmation
 * that replaces the form while a flag is set. The typed name and the flag live in remembered state
 * keyed on the folder. The caller's callbacks receive the outcome, and deleting takes two taps,
 * one on the form and one on the confirmation.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ru.allevik.apartmentinspector.data.FolderEntity

/**
 * Диалог папки: новая ([folder] null) или существующая — переименовать или удалить
 * (удаление с подтверждением; объекты папки остаются без папки).
 */
@Composable
internal fun FolderNameDialog(
    folder: FolderEntity?,
    onSave: (String) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on folder, so passing a different folder resets the field to that folder's name, or to
    // empty for a new folder.
    val name = remember(folder) { mutableStateOf(folder?.name ?: "") }
    val confirmDelete = remember(folder) { mutableStateOf(false) }
    // The folder != null check means a new folder can never reach the confirmation, even if the
    // flag were set.
    if (confirmDelete.value && folder != null) {
        AlertDialog(
            onDismissRequest = ClearConfirmDeleteAction(confirmDelete),
            title = { Text("Удалить папку «${folder.name}»?") },
            text = { Text("Объекты из папки останутся в списке без папки.") },
            confirmButton = { TextButton(onClick = onDelete) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = ClearConfirmDeleteAction(confirmDelete)) { Text("Отмена") } },
        )
        // Returning here keeps the form from being drawn over the confirmation. Because both
        // states are remembered above this branch, clearing the flag brings the form back with the
        // typed name intact.
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (folder == null) "Создать папку" else "Изменить папку") },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = NameInputChange(name),
                label = { Text("Название") },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = SaveFolderNameAction(onSave, name), enabled = name.value.isNotBlank()) {
                Text("Сохранить")
            }
        },
        dismissButton = {
            Row {
                // Only existing folders get a delete button, and it only raises the flag; onDelete
                // runs from the confirmation's button.
                if (folder != null) TextButton(onClick = ShowConfirmDeleteAction(confirmDelete)) { Text("Удалить") }
                TextButton(onClick = onDismiss) { Text("Отмена") }
            }
        },
    )
}
