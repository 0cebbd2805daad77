/*
 * Renders one room row in the object's lazy list and owns that row's delete confirmation. The
 * counts come from a summaries map keyed by room id, and a tap on the card opens the room by its
 * id. The trash button only sets a local flag that shows the confirmation dialog, and only that
 * dialog calls the view-model to delete.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.allevik.apartmentinspector.data.RoomEntity

/**
 * Строка помещения: название и счётчики зон / дефектов / фото (пока сводка не посчитана — без
 * счётчиков). Нажатие открывает помещение, корзина удаляет его после подтверждения.
 */
@Composable
internal fun LazyItemScope.ObjectDetailRoomContent(
    room: RoomEntity,
    roomSummaries: State<Map<Long, RoomSummary>>,
    onOpenRoom: (Long) -> Unit,
    viewModel: ObjectDetailViewModel,
) {
    // Each row has its own flag, so only the pressed row shows a dialog.
    var confirmDelete by remember { mutableStateOf(false) }
    Card(
        onClick = { onOpenRoom(room.id) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Row(modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(room.name, style = MaterialTheme.typography.titleMedium)
                // If there is no summary for this id yet, the counts line is left out rather than
                // showing zeros.
                roomSummaries.value[room.id]?.let {
                    Text(
                        "Зон: ${it.zoneCount} · Дефектов: ${it.defectCount} · Фото: ${it.photoCount}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The icon button handles its own click, so pressing it raises the dialog instead of
            // opening the room.
            IconButton(onClick = { confirmDelete = true }) {
                Icon(Icons.Default.Delete, contentDescription = "Удалить помещение")
            }
        }
    }
    // The dialog is composed from within this row whenever the flag is set. Dismissing, cancelling
    // and confirming all clear the flag, and confirming clears it before deleteRoom(room) is
    // called.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Удалить помещение «${room.name}»?") },
            text = { Text("Зоны, дефекты и фото помещения тоже будут удалены.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; viewModel.deleteRoom(room) }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
        )
    }
}
