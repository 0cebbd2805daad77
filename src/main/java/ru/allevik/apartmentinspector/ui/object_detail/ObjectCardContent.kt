/*
 * Draws the object header inside the caller's column: a text column of the object's details beside
 * an edit button. Optional fields appear only when they are present and not blank. The edit
 * button's handler is built from the showEditDialog state, which the screen reads to open
 * EditObjectDialog.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.allevik.apartmentinspector.data.InspectionObject

/** Шапка объекта: название, адрес, заказчик, дата осмотра, адрес для заключения; кнопка правки. */
@Composable
internal fun ColumnScope.ObjectCardContent(showEditDialog: MutableState<Boolean>, obj: InspectionObject) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
        // weight(1f) gives the text all the width the edit button does not need, so long addresses
        // wrap instead of pushing the button aside.
        Column(modifier = Modifier.weight(1f)) {
            Text(obj.title, style = MaterialTheme.typography.titleLarge)
            Text(obj.address, style = MaterialTheme.typography.bodyMedium)
            obj.clientName?.takeIf { it.isNotBlank() }?.let { Text("Заказчик: $it") }
            obj.clientPassport?.takeIf { it.isNotBlank() }?.let { Text("Паспорт: $it") }
            // A zero date means the object was created without an inspection date.
            if (obj.inspectionDate > 0) {
                // inspectionDate is read as epoch milliseconds and shown in the device's default
                // locale and time zone.
                val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(obj.inspectionDate))
                Text("Дата осмотра: $date")
            }
            // Blank or missing parts are dropped before joining. For example, street «Ленина»,
            // house «5» and no flat give «Ленина, д. 5».
            val zakl = listOfNotNull(
                obj.zaklStreetAddress?.takeIf { it.isNotBlank() },
                obj.zaklHouseNumber?.takeIf { it.isNotBlank() }?.let { "д. $it" },
                obj.zaklApartmentNumber?.takeIf { it.isNotBlank() }?.let { "кв. $it" },
            )
            if (zakl.isNotEmpty()) Text("Для заключения: ${zakl.joinToString(", ")}")
        }
        IconButton(onClick = ShowEditDialogClick(showEditDialog)) {
            Icon(Icons.Default.Edit, contentDescription = "Редактировать объект")
        }
    }
}
