/*
 * Provides dialogs for the room screen: adding zones, choosing remedies and their quantities,
 * adding defects, editing openings and linking pool photos to defects. Each dialog is built on
 * ListDialog, whose confirm button runs onConfirm and then onDismiss, so callers close a dialog by
 * clearing the state that shows it. Multi-select lists keep the chosen keys in a SnapshotStateList
 * toggled by CheckRow. On confirm the keys are mapped back to their options and handed to a
 * callback or a view model method. Number fields accept a comma as the decimal separator.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.allevik.apartmentinspector.data.DefectCatalog
import ru.allevik.apartmentinspector.data.DefectCatalogItem
import ru.allevik.apartmentinspector.data.PoolPhoto
import ru.allevik.apartmentinspector.data.RemedyCatalog
import ru.allevik.apartmentinspector.data.RoomGeometryFormulas
import ru.allevik.apartmentinspector.data.RoomOpening
import ru.allevik.apartmentinspector.data.ZoneEntity
import ru.allevik.apartmentinspector.data.ZoneRemedy
import ru.allevik.apartmentinspector.data.ZoneWithDefects

/** Диалог со списком, который прокручивается, и кнопками «Отмена» и [confirm]. */
@Composable
private fun ListDialog(
    title: String,
    onDismiss: () -> Unit,
    confirm: String? = null,
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit = {},
    extraButton: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // The content sits in a vertically scrolling Column because preset and catalog lists can be
    // taller than the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { content() } },
        confirmButton = {
            if (confirm != null) {
                // onConfirm runs before onDismiss, so the callback still sees the dialog's state
                // before the caller clears it. With confirm null there is no confirm button at
                // all, as in RemedyZonePickerDialog.
                TextButton(onClick = { onConfirm(); onDismiss() }, enabled = confirmEnabled) { Text(confirm) }
            }
        },
        dismissButton = {
            Row {
                // The extra button is placed left of Cancel. OpeningDialog uses this slot for its
                // delete button.
                extraButton()
                TextButton(onClick = onDismiss) { Text("Отмена") }
            }
        },
    )
}

/**
 * Draws one checkbox row bound to key in the shared checked list. Clicking the whole row or the
 * box itself toggles the same key.
 */
@Composable
private fun CheckRow(label: String, hint: String?, key: String, checked: SnapshotStateList<String>) {
    // remove returns false when the key was absent, so this one expression both unchecks and
    // checks, and the toggle never adds a key twice.
    val toggle = { if (!checked.remove(key)) checked.add(key) }
    Row(Modifier.fillMaxWidth().clickable { toggle() }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(key in checked, { toggle() })
        Column {
            Text(label)
            hint?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Новый раздел: из шаблонов каталога или своё название. */
@Composable
internal fun AddZoneDialog(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // Confirm is enabled only for a non-blank name, and that name is passed to onPick untrimmed.
    ListDialog("Новый раздел", onDismiss, "Добавить", name.isNotBlank(), { onPick(name) }) {
        // A preset button picks and closes in one tap, bypassing the text field and the confirm
        // button.
        DefectCatalog.zonePresets.forEach { preset ->
            TextButton(onClick = { onPick(preset); onDismiss() }) { Text(preset) }
        }
        OutlinedTextField(name, { name = it }, label = { Text("Своё название") }, singleLine = true)
    }
}

/** Выбор раздела, в который добавляются работы. */
@Composable
internal fun RemedyZonePickerDialog(zoneNames: List<String>, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // No confirm label is given, so only Cancel is shown. Tapping a name picks it and closes the
    // dialog.
    ListDialog("Работы для раздела", onDismiss) {
        zoneNames.forEach { name ->
            TextButton(onClick = { onPick(name); onDismiss() }) { Text(name) }
        }
    }
}

/** Способы устранения из каталога: сначала для раздела [zoneName], затем остальные. */
@Composable
internal fun RemedyPickerDialog(
    zoneName: String,
    flooded: Boolean,
    onAdd: (List<RemedyInput>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The catalog order is recomputed only when the zone name or flooded flag changes. The checked
    // keys are remembered separately and survive such a change.
    val options = remember(zoneName, flooded) { RemedyCatalog.orderedFor(zoneName, flooded) }
    val checked = remember { mutableStateListOf<String>() }
    ListDialog("Работы: $zoneName", onDismiss, "Добавить", checked.isNotEmpty(), {
        // Filtering options, rather than mapping the checked keys, keeps the result in catalog
        // order. Every remedy starts with a null quantity.
        onAdd(options.filter { it.method in checked }.map { RemedyInput(it.method, it.unit, null) })
    }) {
        options.forEach { CheckRow(it.method, it.hint, it.method, checked) }
    }
}

/** Дефект из каталога раздела (со значением, если карточка его ждёт) или введённый вручную. */
@Composable
internal fun AddDefectDialog(zone: ZoneEntity, flooded: Boolean, viewModel: RoomDetailViewModel, onDismiss: () -> Unit) {
    val items = remember(zone.name, flooded) { DefectCatalog.forZone(zone.name, flooded) }
    var selected by remember { mutableStateOf<DefectCatalogItem?>(null) }
    var value by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var norm by remember { mutableStateOf("") }
    // The value is copied to a local val because the delegated var can't be smart-cast to non-null
    // in the checks below.
    val sel = selected
    // With a card selected, confirm needs a non-blank value. Otherwise it needs a non-blank custom
    // description, and the norm field may stay empty.
    ListDialog(
        "Дефект: ${zone.name}", onDismiss, "Добавить",
        if (sel != null) value.isNotBlank() else text.isNotBlank(),
        {
            // A selected card is added together with the entered value. Otherwise the custom text
            // and norm become a new defect.
            if (sel != null) viewModel.addDefectFromCatalog(zone.id, sel, value)
            else viewModel.addDefect(zone.id, text, norm)
        },
    ) {
        // Once a card that needs a value is picked, only that card and the value field are shown.
        // The labelled return skips the catalog list and the custom fields.
        if (sel != null) {
            Text(sel.description)
            OutlinedTextField(value, { value = it }, label = { Text("Значение") }, singleLine = true)
            return@ListDialog
        }
        // A group heading is printed before the first item and whenever the group differs from the
        // previous item. So groups A, A, B, A produce the headings A, B, A.
        items.forEachIndexed { i, item ->
            if (i == 0 || items[i - 1].group != item.group) {
                Text(item.group, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
            }
            Text(
                item.description,
                Modifier.fillMaxWidth().clickable {
                    // Cards without a value are added at once with null and close the dialog.
                    // Cards that need a value switch the dialog to value entry.
                    if (item.hasValue) {
                        selected = item
                    } else {
                        viewModel.addDefectFromCatalog(zone.id, item, null)
                        onDismiss()
                    }
                }.padding(vertical = 6.dp),
            )
        }
        Text("Свой дефект", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
        OutlinedTextField(text, { text = it }, label = { Text("Описание") })
        OutlinedTextField(norm, { norm = it }, label = { Text("Нормативное основание") })
    }
}

/** Количество работы; пустое поле — без количества. */
@Composable
internal fun RemedyQuantityDialog(remedy: ZoneRemedy, onSave: (Double?) -> Unit, onDismiss: () -> Unit) {
    // An existing quantity is prefilled through formatMeters, and a null quantity shows an empty
    // field.
    var text by remember { mutableStateOf(remedy.quantity?.let(RoomGeometryFormulas::formatMeters) ?: "") }
    // "2,5" is saved as 2.5. Blank or unparsable text gives null, which saves the remedy without a
    // quantity.
    ListDialog(remedy.method, onDismiss, "Сохранить", onConfirm = {
        onSave(text.trim().replace(',', '.').toDoubleOrNull())
    }) {
        OutlinedTextField(text, { text = it }, label = { Text("Количество, ${remedy.unit.orEmpty()}") }, singleLine = true)
    }
}

/** Проём: типовые размеры или своя площадь; существующий можно изменить или удалить. */
@Composable
internal fun OpeningDialog(edit: OpeningEdit, viewModel: RoomDetailViewModel, onDismiss: () -> Unit) {
    // An unknown kind gets no presets, leaving only the area field.
    val presets = when (edit.kind) {
        RoomOpening.KIND_DOOR -> RoomGeometryFormulas.DOOR_PRESETS
        RoomOpening.KIND_WINDOW -> RoomGeometryFormulas.WINDOW_PRESETS
        RoomOpening.KIND_BALCONY -> RoomGeometryFormulas.BALCONY_PRESETS
        else -> emptyList()
    }
    var area by remember { mutableStateOf(edit.existing?.area?.let(RoomGeometryFormulas::formatMeters) ?: "") }
    // Presets and typed areas share one save path: a new opening when edit.existing is null,
    // otherwise an update of that opening.
    val save = { a: Double ->
        val existing = edit.existing
        if (existing == null) viewModel.addOpening(edit.kind, a) else viewModel.updateOpening(existing, a)
    }
    // A typed area that doesn't parse saves nothing, yet the dialog still closes through
    // ListDialog. The delete button appears only for an existing opening.
    ListDialog(
        openingTitle(edit.kind), onDismiss, "Сохранить",
        onConfirm = { area.trim().replace(',', '.').toDoubleOrNull()?.let(save) },
        extraButton = {
            edit.existing?.let { TextButton(onClick = { viewModel.deleteOpening(it); onDismiss() }) { Text("Удалить") } }
        },
    ) {
        presets.forEach { preset ->
            TextButton(onClick = { save(preset.area); onDismiss() }) { Text(preset.title) }
        }
        OutlinedTextField(area, { area = it }, label = { Text("Площадь, м²") }, singleLine = true)
    }
}

/**
 * Привязка фото из пула: отмечены дефекты, к которым оно уже привязано; можно выбрать другие
 * дефекты разделов, карточки каталога или ввести свой дефект.
 */
@Composable
internal fun AssignPhotoDialog(
    pool: PoolPhoto,
    zones: List<ZoneWithDefects>,
    flooded: Boolean,
    onAssign: (List<PhotoPick>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Builds the rows zone by zone. First comes one row per existing defect, keyed "d" plus the
    // defect id. Then come the catalog cards that need no value and whose description matches no
    // existing defect of that zone, keyed "c" plus the zone id, a colon and the description. For
    // example, a zone holding "Crack" with catalog cards "Crack" and "Stain" yields only one
    // catalog row, "Stain".
    val rows = remember(zones, flooded) {
        zones.flatMap { z ->
            z.defects.map { SheetPick("d${it.defect.id}", z.zone.name, it.defect.description, existingId = it.defect.id) } +
                DefectCatalog.forZone(z.zone.name, flooded)
                    .filter { item -> !item.hasValue && z.defects.none { it.defect.description == item.description } }
                    .map { SheetPick("c${z.zone.id}:${it.description}", z.zone.name, it.description, item = it) }
        }
    }
    // Holds custom defects added during this dialog session. They are shown and confirmed like the
    // rows but exist only here.
    val extra = remember { mutableStateListOf<SheetPick>() }
    // Pre-checks the defects the photo is already linked to, using the same "d" key form as the
    // rows.
    val checked = remember { mutableStateListOf<String>().apply { addAll(pool.links.map { "d${it.defectId}" }) } }
    // Keeps custom text per zone id, so each zone's field holds its own input.
    val custom = remember { mutableStateMapOf<Long, String>() }
    // Only checked entries from both lists become picks, so unchecking an existing link leaves it
    // out of what onAssign receives.
    ListDialog("Фото к дефектам", onDismiss, "Сохранить", onConfirm = {
        onAssign((rows + extra).filter { it.key in checked }.map { it.toPick() })
    }) {
        if (zones.isEmpty()) Text("Сначала добавьте раздел")
        // Each zone gets a heading, its rows including any added custom ones, and a field for a
        // new custom defect.
        zones.forEach { z ->
            Text(z.zone.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
            (rows + extra).filter { it.zoneName == z.zone.name }.forEach { CheckRow(it.label, null, it.key, checked) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    custom[z.zone.id].orEmpty(), { custom[z.zone.id] = it },
                    label = { Text("Свой дефект") }, singleLine = true, modifier = Modifier.weight(1f),
                )
                // Trims the typed text and ignores it if blank. Otherwise it adds a row keyed "u"
                // plus the zone id, a colon and the text, checks that row and clears the field.
                IconButton(onClick = {
                    val t = custom[z.zone.id].orEmpty().trim()
                    if (t.isNotEmpty()) {
                        val key = "u${z.zone.id}:$t"
                        extra += SheetPick(key, z.zone.name, t, custom = DefectTarget.Custom(t, null))
                        checked += key
                        custom[z.zone.id] = ""
                    }
                }) { Icon(Icons.Default.Add, "Добавить свой дефект") }
            }
        }
    }
}

/**
 * Converts a row into a PhotoPick by precedence: an existing defect id comes first, then a catalog
 * card with a null value, then the stored custom target, and finally a custom defect named by the
 * label.
 */
private fun SheetPick.toPick() = PhotoPick(
    zoneName,
    when {
        existingId != null -> DefectTarget.Existing(existingId)
        item != null -> DefectTarget.FromCatalog(item, null)
        else -> custom ?: DefectTarget.Custom(label, null)
    },
)
