/*
 * Opens the folder dialog with no folder attached by writing FolderDialog(null) into shared state.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState

internal class NewFolderDialogClick(
    private val folderDialog: MutableState<FolderDialog?>
) : () -> Unit
{
    override fun invoke()
    {
        folderDialog.value = FolderDialog(null)
    }
}
