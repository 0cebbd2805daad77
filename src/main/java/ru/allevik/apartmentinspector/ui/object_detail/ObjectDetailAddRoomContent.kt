/*
 * Renders a full-width outlined button that only asks the caller to show the add-room dialog.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Кнопка «Добавить помещение» над списком помещений; открывает диалог ввода названия. */
@Composable
internal fun ObjectDetailAddRoomContent(setShowAddRoomDialog: (Boolean) -> Unit) {
    // The button passes true and nothing else; naming and saving the room are left to the dialog
    // the caller shows.
    OutlinedButton(
        onClick = { setShowAddRoomDialog(true) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // No content description, because the label next to the icon already names the action.
        Icon(Icons.Default.Add, contentDescription = null)
        Text("Добавить помещение", modifier = Modifier.padding(start = 8.dp))
    }
}
