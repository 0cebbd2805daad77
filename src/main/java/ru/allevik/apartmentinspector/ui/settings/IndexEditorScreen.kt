package ru.allevik.apartmentinspector.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.report.smeta.SmetaAssets
import ru.allevik.apartmentinspector.ui.AppViewModelFactory
import ru.allevik.apartmentinspector.ui.estimate.money

/** Справочник индексов Ф2: у каждого ресурса шаблона свой индекс, изменённые отмечены. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IndexEditorScreen(repository: InspectionRepository, navController: NavController) {
    val context = LocalContext.current
    val vm: IndexEditorViewModel = viewModel(
        factory = AppViewModelFactory(repository) { IndexEditorViewModel(it, SmetaAssets.model(context)) }
    )
    val rows by vm.rows.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Индексы цен") },
                navigationIcon = { TextButton(onClick = { navController.popBackStack() }) { Text("Назад") } }
            )
        }
    ) { inner ->
        LazyColumn(Modifier.fillMaxSize().padding(inner)) {
            item { Text("Уровень цен: ${vm.priceLevel}", modifier = Modifier.padding(16.dp)) }
            items(rows, key = { it.code }) { row ->
                IndexRowItem(row, onSet = { vm.setIndex(row.code, it) }, onReset = { vm.resetIndex(row.code) })
            }
        }
    }
}

/** Строка ресурса: код, название, базовая цена × индекс = текущая цена; ввод и сброс индекса. */
@Composable
private fun IndexRowItem(row: IndexRow, onSet: (Double) -> Unit, onReset: () -> Unit) {
    var text by remember(row.index) { mutableStateOf(row.index.toString().replace('.', ',')) }
    var error by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(
            "${row.code} — ${row.name}" + if (row.isChanged) " (изменён)" else "",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (row.isChanged) FontWeight.Bold else null,
        )
        Text(
            "${money(row.basePrice)} за ${row.unit} × индекс → ${money(row.currentPrice)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; error = false },
                label = { Text("Индекс") },
                singleLine = true,
                isError = error,
                supportingText = if (error) ({ Text("Нужно положительное число") }) else null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = {
                val v = text.replace(',', '.').toDoubleOrNull()
                // Ноль, отрицательные и нечисловые значения не записываются.
                if (v == null || !(v > 0.0) || v.isInfinite()) error = true else onSet(v)
            }) { Text("Задать") }
            if (row.isChanged) TextButton(onClick = onReset) { Text("Сбросить") }
        }
    }
}
