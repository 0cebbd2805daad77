/*
 * Dialogs for the object list: creating an object, generic confirmations, the logout warning text,
 * moving an object between folders, and a demo dialog for test photos. Every dialog reports
 * through caller callbacks, and none of them hides itself. Only the create form and the test
 * dialog keep their own remembered state. The create form turns typed text into arguments for
 * ObjectListViewModel.createObject, and the test dialog copies picked images on the IO dispatcher
 * while it blocks closing.
 */
package ru.allevik.apartmentinspector.ui.objects

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.allevik.apartmentinspector.data.FolderEntity
import ru.allevik.apartmentinspector.data.InspectionObject
import ru.allevik.apartmentinspector.ui.PhotoStorage

/**
 * A single-line field bound straight to a state: each keystroke replaces the value, with no
 * trimming or checks.
 */
@Composable
private fun DialogField(state: MutableState<String>, label: String) {
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true)
}

/**
 * Новый объект. Пустая или неразборчивая дата даёт объект без даты осмотра (0).
 */
@Composable
internal fun CreateObjectDialog(
    viewModel: ObjectListViewModel,
    dateFormat: SimpleDateFormat,
    onDismiss: () -> Unit,
    onCreated: (Long) -> Unit,
    onRefused: (String) -> Unit,
) {
    // These states are remembered without keys, so typed text survives recomposition and resets
    // only when the dialog leaves composition and comes back.
    val title = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val client = remember { mutableStateOf("") }
    val passport = remember { mutableStateOf("") }
    // Prefilled with today's date in dateFormat, so an untouched field yields today as the
    // inspection date.
    val date = remember { mutableStateOf(dateFormat.format(Date())) }
    val street = remember { mutableStateOf("") }
    val house = remember { mutableStateOf("") }
    val apartment = remember { mutableStateOf("") }
    val flooded = remember { mutableStateOf(false) }
    // Trims the value and turns blank into null, so "  " gives null and " A " gives "A". It is
    // used for the optional fields, while the title and address are only trimmed, so a blank
    // address is passed as an empty string.
    fun MutableState<String>.orNull() = value.trim().ifBlank { null }
    // Confirm is enabled only for a non-blank title. It calls the view model with callbacks and
    // does not close the dialog itself, so closing on success or refusal is up to onCreated and
    // onRefused.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новый объект") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                DialogField(title, "Название")
                DialogField(address, "Адрес")
                DialogField(client, "Заказчик (ФИО)")
                DialogField(passport, "Паспорт заказчика")
                // The text is parsed only on confirm. An empty field, or text the format cannot
                // parse, is caught by runCatching and becomes 0, which means no inspection date.
                DialogField(date, "Дата осмотра (дд.мм.гггг)")
                Text("Адрес для заключения", style = MaterialTheme.typography.labelLarge)
                DialogField(street, "Улица")
                DialogField(house, "Дом")
                DialogField(apartment, "Квартира")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox writes straight to flooded, which is passed as the last
                    // positional argument of createObject.
                    Checkbox(flooded.value, { flooded.value = it })
                    Text("Объект после затопления")
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.value.isNotBlank(),
                onClick = {
                    val millis = runCatching { dateFormat.parse(date.value.trim())?.time }.getOrNull() ?: 0L
                    viewModel.createObject(
                        title.value.trim(), address.value.trim(), client.orNull(), passport.orNull(), millis,
                        street.orNull(), house.orNull(), apartment.orNull(), flooded.value,
                        onCreated = onCreated, onRefused = onRefused,
                    )
                },
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Простое окно с одним или двумя действиями. */
@Composable
internal fun ConfirmDialog(
    title: String,
    text: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismiss: String? = "Отмена",
) {
    // Outside taps and back still call onDismiss when a null dismiss label hides the dismiss
    // button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { if (dismiss != null) TextButton(onClick = onDismiss) { Text(dismiss) } },
    )
}

/**
 * Any count above zero is named as unsent changes, and zero or a negative count gives the all-sent
 * wording. Both texts warn that object data is deleted from the device.
 */
internal fun logoutText(pending: Int): String =
    if (pending > 0) "Не отправлено изменений: $pending. После выхода они будут потеряны, " +
        "а данные объектов удалены с этого устройства."
    else "Все изменения отправлены. Данные объектов будут удалены с этого устройства."

/** Выбор папки для объекта: «Без папки» или одна из папок. */
@Composable
internal fun MoveToFolderDialog(
    obj: InspectionObject,
    folders: List<FolderEntity>,
    onMove: (Long?) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button: tapping a target moves the object immediately through onMove.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Переместить «${obj.title}»") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A null id means no folder. The button is disabled when the object is already
                // unfiled.
                TextButton(onClick = MoveToFolderAction(onMove, null), enabled = obj.folderId != null) {
                    Text("Без папки")
                }
                // The object's current folder is listed but disabled, and every other folder
                // passes its own id.
                folders.forEach { f ->
                    TextButton(onClick = MoveToListedFolderAction(onMove, f.id), enabled = obj.folderId != f.id) {
                        Text(f.name)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * Тестовые данные (только демо): пополнить пул тестовых фото и создать тестовый объект.
 * Пока фото копируются, окно не закрывается.
 */
@Composable
internal fun TestDataDialog(context: Context, onGenerate: () -> Unit, onDismiss: () -> Unit) {
    // This scope belongs to the dialog's composition, so removing the dialog cancels a running
    // import.
    val scope = rememberCoroutineScope()
    // Counted once, on the calling thread, when the dialog first composes. After that it changes
    // only when an import finishes.
    val photoCount = remember { mutableIntStateOf(PhotoStorage.listTestPhotos(context).size) }
    val importing = remember { mutableStateOf(false) }
    // GetMultipleContents gives an empty list when the picker is cancelled, and that case is
    // ignored.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        importing.value = true
        scope.launch {
            // Copying and recounting both run on Dispatchers.IO. The new count is assigned back in
            // the dialog's scope, and only then is the importing flag cleared.
            photoCount.intValue = withContext(Dispatchers.IO) {
                PhotoStorage.importTestPhotos(context, uris)
                PhotoStorage.listTestPhotos(context).size
            }
            importing.value = false
        }
    }
    // During an import, outside taps and back do nothing and all three buttons are disabled, so
    // the dialog stays open until copying ends.
    AlertDialog(
        onDismissRequest = if (importing.value) NoDismissWhileImporting else onDismiss,
        title = { Text("Тестовые данные") },
        text = {
            Text(
                if (importing.value) "Загрузка фото…"
                else "Фото в тестовом пуле: ${photoCount.intValue}. Тестовый объект получит случайные " +
                    "помещения, дефекты и фото из пула."
            )
        },
        confirmButton = {
            TextButton(onClick = onGenerate, enabled = !importing.value) { Text("Создать объект") }
        },
        dismissButton = {
            Row {
                // The picker is limited to image MIME types.
                TextButton(onClick = { pick.launch("image/*") }, enabled = !importing.value) { Text("Загрузить фото") }
                TextButton(onClick = onDismiss, enabled = !importing.value) { Text("Закрыть") }
            }
        },
    )
}
