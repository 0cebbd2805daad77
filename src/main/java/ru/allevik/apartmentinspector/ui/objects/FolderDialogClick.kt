/*
 * Folder row handler that opens the folder dialog for the tapped folder by writing a new
 * FolderDialog into shared state.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState
import ru.allevik.apartmentinspector.data.FolderEntity

internal class FolderDialogClick(
    private val folderDialog: MutableState<FolderDialog?>
) : (FolderEntity) -> Unit
{
    override fun invoke(folder: FolderEntity)
    {
        folderDialog.value = FolderDialog(folder)
    }
}
