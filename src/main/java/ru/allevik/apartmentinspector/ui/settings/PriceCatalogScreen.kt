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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.ui.AppViewModelFactory
import ru.allevik.apartmentinspector.ui.estimate.number

/** Таблица цен дефектной сметы: способы устранения по категориям, цена правится в строке. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PriceCatalogScreen(repository: InspectionRepository, navController: NavController) {
    val vm: PriceCatalogViewModel = viewModel(
        factory = AppViewModelFactory(repository) { PriceCatalogViewModel(it) }
    )
    val rows by vm.rows.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Таблица цен") },
                navigationIcon = { TextButton(onClick = { navController.popBackStack() }) { Text("Назад") } }
            )
        }
    ) { inner ->
        LazyColumn(Modifier.fillMaxSize().padding(inner)) {
            rows.groupBy { it.category }.forEach { (category, list) ->
                item {
                    Text(
                        category,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp)
                    )
                }
                items(list) { row -> PriceRowItem(row) { vm.setPrice(row.method, row.unit, it) } }
            }
        }
    }
}

/** Строка цены: способ, единица и поле цены; «Сохранить» — когда введено другое число. */
@Composable
private fun PriceRowItem(row: PriceRow, onSave: (Double) -> Unit) {
    // Поле начинается заново, когда сохранённая цена меняется.
    var text by remember(row.unitPrice) { mutableStateOf(number(row.unitPrice)) }
    val parsed = text.replace(',', '.').toDoubleOrNull()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(row.method, style = MaterialTheme.typography.bodyMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("₽ за ${row.unit}") },
                singleLine = true,
                isError = parsed == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(1f),
            )
            if (parsed != null && parsed != row.unitPrice) {
                TextButton(onClick = { onSave(parsed) }) { Text("Сохранить") }
            }
        }
    }
}
