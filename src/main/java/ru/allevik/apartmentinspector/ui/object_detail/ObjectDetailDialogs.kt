/*
 * Holds the object screen's two input dialogs and the text field they share. Each dialog keeps its
 * text in remembered MutableState objects, edited through DialogField. A dialog calls the
 * view-model only from its confirm button and then closes through onDismiss; cancel and outside
 * taps just close it.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ru.allevik.apartmentinspector.data.InspectionObject

/** Правка реквизитов объекта; пустые необязательные поля сохраняются как null. */
@Composable
internal fun EditObjectDialog(obj: InspectionObject, viewModel: ObjectDetailViewModel, onDismiss: () -> Unit) {
    // remember is called once per field in a fixed order, so each label keeps its own state across
    // recompositions. The fields start from obj at first composition and do not follow later
    // changes to obj.
    val fields = listOf(
        "Название" to obj.title,
        "Адрес" to obj.address,
        "Заказчик (ФИО)" to obj.clientName,
        "Паспорт заказчика" to obj.clientPassport,
        "Улица (для заключения)" to obj.zaklStreetAddress,
        "Дом" to obj.zaklHouseNumber,
        "Квартира" to obj.zaklApartmentNumber,
    ).map { (label, value) -> label to remember { mutableStateOf(value.orEmpty()) } }
    // On save every value is trimmed and read back by list index, so the order of fields and the
    // v[0]…v[6] mapping must change together. Title and address are passed even if empty; the
    // other five become null when empty, so «  » becomes null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Данные объекта") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                fields.forEach { (label, state) -> DialogField(label, state) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val v = fields.map { it.second.value.trim() }
                viewModel.updateObjectDetails(
                    title = v[0],
                    address = v[1],
                    clientName = v[2].ifEmpty { null },
                    clientPassport = v[3].ifEmpty { null },
                    zaklStreetAddress = v[4].ifEmpty { null },
                    zaklHouseNumber = v[5].ifEmpty { null },
                    zaklApartmentNumber = v[6].ifEmpty { null },
                )
                onDismiss()
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Ввод названия нового помещения. */
@Composable
internal fun AddRoomDialog(viewModel: ObjectDetailViewModel, onDismiss: () -> Unit) {
    // The name starts empty each time the dialog is composed. It goes to addRoom as typed, and
    // onDismiss follows.
    val name = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новое помещение") },
        text = { DialogField("Название помещения", name) },
        confirmButton = {
            TextButton(onClick = { viewModel.addRoom(name.value); onDismiss() }) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * A text field bound to a caller-owned MutableState. The delegated var writes each edit straight
 * into that state, which is how both dialogs read the entered text.
 */
@Composable
private fun DialogField(label: String, state: MutableState<String>) {
    var value by state
    OutlinedTextField(
        value = value,
        onValueChange = { value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
