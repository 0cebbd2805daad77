package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.allevik.apartmentinspector.data.FolderEntity

/** Подпись чипа папки: имя и число объектов в ней. */
internal fun FolderChipLabel(folder: FolderEntity, counts: Map<Long, Int>): @Composable () -> Unit = {
    Text("${folder.name} (${counts[folder.id] ?: 0})")
}

internal val folderChipLeadingIcon: @Composable () -> Unit = { Icon(Icons.Default.Folder, contentDescription = null) }

// Только на выбранном чипе: повторное нажатие открывает диалог папки.
internal val folderChipTrailingIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, contentDescription = "Изменить папку")
}
