/*
 * Shows the ГЭСН estimate for the object: it refreshes the view-model on entry, then builds a lazy
 * list from the model, the latest calculation result and three lookup maps derived here. Each map
 * is recomputed only when the model or result it depends on changes. The summary card, section
 * header and skipped-methods warning are separate composables for the list content to use.
 */
package ru.allevik.apartmentinspector.ui.estimate

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.HashMap
import ru.allevik.apartmentinspector.report.smeta.SmetaModel
import ru.allevik.apartmentinspector.report.smeta.SmetaPosition
import ru.allevik.apartmentinspector.report.smeta.SmetaResult

/** Состояние экрана сметы — состояние [SmetaViewModel]. */
internal typealias SmetaUiState = SmetaViewModel.State

/**
 * Смета ГЭСН по данным обхода: итоги, разделы с использованными работами, несопоставленные
 * способы устранения и оговорка. Объёмы берутся из обхода при открытии экрана.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EstimateScreen(viewModel: SmetaViewModel, onBack: () -> Unit) {
    // Keyed on Unit, so refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    val state = viewModel.state.collectAsState()
    val model = viewModel.model
    // Read through state.value, so this composable recomposes whenever the view-model publishes a
    // new state.
    val result = state.value.result
    // Первая позиция работы задаёт её единицу и коэффициент в строке параметра.
    val unitByParam = remember(model) {
        // putIfAbsent keeps the first position for each paramKey, and LinkedHashMap keeps
        // first-seen order. For example, positions A(p1), B(p1), C(p2) give p1→A and p2→C.
        LinkedHashMap<String, SmetaPosition>().apply {
            model.positions.forEach { putIfAbsent(it.paramKey, it) }
        }
    }
    // Стоимость работы — сумма итогов всех её позиций; раздел — сумма его работ.
    val costByParam = remember(result) {
        // merge adds up the totals of positions that share a paramKey across all sections. For
        // example, totals 100.0 and 50.0 for p1 give p1 = 150.0.
        HashMap<String, Double>().apply {
            result.sections.flatMap { it.positions }
                .forEach { merge(it.position.paramKey, it.total) { a, b -> a + b } }
        }
    }
    val sectionTotals = remember(model, costByParam) {
        // Groups the model's parameters by section and adds up the cost of each one. A parameter
        // with no priced positions counts as 0.0, so a section none of whose works were used
        // totals 0.
        model.parameters.groupBy { it.section }
            .mapValues { (_, params) -> params.sumOf { costByParam[it.key] ?: 0.0 } }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Смета") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Назад") } }
            )
        }
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            content = SmetaLazyColumnContent(model, result, state, sectionTotals, unitByParam, costByParam),
        )
    }
}

/** Итоги сметы и её шапка (уровень цен, регион, ставка НДС). */
@Composable
internal fun SmetaSummary(result: SmetaResult, model: SmetaModel) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Уровень цен: ${model.priceLevel}", style = MaterialTheme.typography.bodySmall)
            Text("Регион: ${model.region}", style = MaterialTheme.typography.bodySmall)
            Text("Итого без НДС: ${money(result.totals.total)}")
            // The rate is multiplied by 100 for display, so 0.2 shows as «НДС 20%».
            Text("НДС ${number(model.vatRate * 100)}%: ${money(result.vat)}")
            Text("Итого с НДС: ${money(result.totalWithVat)}", fontWeight = FontWeight.Bold)
        }
    }
}

/** Заголовок раздела с его суммой. */
@Composable
internal fun SmetaSectionHeader(section: String, sectionTotals: Map<String, Double>) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp)) {
        Text(section, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        // A section missing from the totals map shows as 0,00 ₽ instead of failing.
        Text(money(sectionTotals[section] ?: 0.0), style = MaterialTheme.typography.titleSmall)
    }
}

/** Способы устранения, для которых в смете не нашлось работы. */
@Composable
internal fun SmetaSkippedWarning(state: State<SmetaViewModel.State>) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Не вошли в смету:", fontWeight = FontWeight.Bold)
            // Prints one bullet line per skipped entry, in list order. Reading state.value here
            // makes this card recompose when the list changes.
            state.value.skipped.forEach { Text("• $it") }
        }
    }
}
