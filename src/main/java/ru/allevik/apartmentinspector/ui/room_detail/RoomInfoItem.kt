package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.allevik.apartmentinspector.data.RoomEntity
import ru.allevik.apartmentinspector.data.RoomGeometryFormulas
import ru.allevik.apartmentinspector.data.RoomOpening

/** Размеры и количество приборов помещения, список проёмов. */
@Composable
internal fun RoomInfoItem(
    room: State<RoomEntity?>,
    viewModel: RoomDetailViewModel,
    openings: State<List<RoomOpening>>,
    openingEdit: MutableState<OpeningEdit?>,
) {
    val r = room.value ?: return
    // Поля заполняются из помещения, когда оно загрузилось; дальше их ведёт ввод.
    fun dec(v: Double?) = v?.let(RoomGeometryFormulas::formatMeters) ?: ""
    val perimeter = remember(r.id) { mutableStateOf(dec(r.perimeter)) }
    val area = remember(r.id) { mutableStateOf(dec(r.area)) }
    val height = remember(r.id) { mutableStateOf(dec(r.height)) }
    val baths = remember(r.id) { mutableStateOf(r.bathCount?.toString() ?: "") }
    val sinks = remember(r.id) { mutableStateOf(r.sinkCount?.toString() ?: "") }
    val toilets = remember(r.id) { mutableStateOf(r.toiletCount?.toString() ?: "") }
    val mixers = remember(r.id) { mutableStateOf(r.mixerCount?.toString() ?: "") }
    val lamps = remember(r.id) { mutableStateOf(r.lampCount?.toString() ?: "") }
    val sockets = remember(r.id) { mutableStateOf(r.socketCount?.toString() ?: "") }
    val onSave: (RoomMetrics) -> Unit = viewModel::updateRoomMetrics
    val save = { commit(onSave, perimeter, area, height, baths, sinks, toilets, mixers, lamps, sockets) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Размеры и приборы", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MetricField("Периметр, м", perimeter, true,
                    RoomMetricsPerimeterHandler(perimeter, onSave, area, height, baths, sinks, toilets, mixers, lamps, sockets))
                MetricField("Площадь, м²", area, true) { area.value = it; save() }
                MetricField("Высота, м", height, true) { height.value = it; save() }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MetricField("Ванны", baths, false) { baths.value = digits(it); save() }
                MetricField("Раковины", sinks, false) { sinks.value = digits(it); save() }
                MetricField("Унитазы", toilets, false) { toilets.value = digits(it); save() }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MetricField("Смесители", mixers, false,
                    RoomMetricsMixersHandler(mixers, onSave, perimeter, area, height, baths, sinks, toilets, lamps, sockets))
                MetricField("Светильники", lamps, false,
                    RoomMetricsLampsHandler(lamps, onSave, perimeter, area, height, baths, sinks, toilets, mixers, sockets))
                MetricField("Розетки", sockets, false,
                    RoomMetricsSocketsHandler(sockets, onSave, perimeter, area, height, baths, sinks, toilets, mixers, lamps))
            }
            Text("Проёмы", style = MaterialTheme.typography.titleMedium)
            openings.value.forEach { o ->
                Text(
                    "${openingTitle(o.kind)}: ${RoomGeometryFormulas.formatMeters(o.area)} м²",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { openingEdit.value = OpeningEdit(o.kind, o) }
                        .padding(vertical = 4.dp),
                )
            }
            Row {
                listOf(RoomOpening.KIND_DOOR, RoomOpening.KIND_WINDOW, RoomOpening.KIND_BALCONY).forEach { kind ->
                    TextButton(onClick = { openingEdit.value = OpeningEdit(kind, null) }) { Text("+ ${openingTitle(kind)}") }
                }
            }
        }
    }
}

@Composable
private fun RowScope.MetricField(label: String, state: State<String>, decimal: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = state.value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number),
        modifier = Modifier.weight(1f),
    )
}

internal fun openingTitle(kind: String) = when (kind) {
    RoomOpening.KIND_DOOR -> "Дверь"
    RoomOpening.KIND_WINDOW -> "Окно"
    RoomOpening.KIND_BALCONY -> "Балкон"
    else -> kind
}

/** Разбирает поля (дробные — с запятой или точкой, пустые — null) и сохраняет их через [onSave]. */
internal fun commit(
    onSave: (RoomMetrics) -> Unit,
    perimeter: MutableState<String>,
    area: MutableState<String>,
    height: MutableState<String>,
    baths: MutableState<String>,
    sinks: MutableState<String>,
    toilets: MutableState<String>,
    mixers: MutableState<String>,
    lamps: MutableState<String>,
    sockets: MutableState<String>,
) {
    fun dec(s: MutableState<String>) = s.value.trim().replace(',', '.').toDoubleOrNull()
    fun int(s: MutableState<String>) = s.value.toIntOrNull()
    onSave(
        RoomMetrics(
            dec(perimeter), dec(area), dec(height),
            int(baths), int(sinks), int(toilets), int(mixers), int(lamps), int(sockets),
        )
    )
}

/** Только цифры из введённого текста. */
internal fun digits(value: String): String = value.filter { it in '0'..'9' }
