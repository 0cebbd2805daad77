/*
 * Provides the report selection sheet and the dialog that reports the outcome. The sheet offers
 * checkboxes only for allowed formats and hands the chosen set to onGenerate. The dialog renders
 * either the failure message or the success details: file names, warnings, Yandex Disk upload
 * status and what was sent to the company server.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.allevik.apartmentinspector.report.ReportFormat
import ru.allevik.apartmentinspector.yadisk.YandexSyncResult

/**
 * Выбор отчётов: только форматы, которые разрешают шаблоны аккаунта ([allowed]); без шаблонов
 * сформировать нечего, и лист говорит об этом.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReportSheet(allowed: Set<ReportFormat>, onGenerate: (Set<ReportFormat>) -> Unit, onDismiss: () -> Unit) {
    // Starts with every allowed format selected and resets to that whenever allowed changes.
    // Toggling only adds or removes allowed formats, so the chosen set is always a subset of
    // allowed.
    var selected by remember(allowed) { mutableStateOf(allowed) }
    // skipPartiallyExpanded opens the sheet fully at once.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(16.dp)) {
            Text("Сформировать отчёт", style = MaterialTheme.typography.titleLarge)
            // With nothing allowed there is no button, so the sheet can only be dismissed.
            if (allowed.isEmpty()) {
                Text("Для вашего аккаунта не подключено ни одного шаблона отчёта")
            } else {
                // Rows follow the enum's declaration order, not the order of the set.
                ReportFormat.entries.filter { it in allowed }.forEach { f ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = f in selected, onCheckedChange = { selected = if (it) selected + f else selected - f })
                        Text(f.title)
                    }
                }
                // Disabled for an empty selection, so onGenerate always gets at least one format.
                Button(onClick = { onGenerate(selected) }, enabled = selected.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
                    Text("Сформировать")
                }
            }
        }
    }
}

/** Итог сборки: файлы, предупреждения, Яндекс.Диск и сервер компании, либо текст ошибки. */
@Composable
internal fun ReportResultDialog(result: ReportGenerationResult, onOpenReports: () -> Unit, onDismiss: () -> Unit) {
    // The title treats any result that is not Success as a failure. The button for opening the
    // reports is shown in both cases.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (result is ReportGenerationResult.Success) "Отчёт готов" else "Отчёт не сформирован") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                when (result) {
                    is ReportGenerationResult.Failure -> Text(result.message)
                    is ReportGenerationResult.Success -> {
                        result.files.forEach { Text(it.name) }
                        result.warnings.forEach { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
                        // A null Yandex result adds no line at all.
                        when (val y = result.yandex) {
                            is YandexSyncResult.Success -> Text("Яндекс.Диск: выгружено файлов — ${y.fileCount}")
                            is YandexSyncResult.Failure -> Text("Яндекс.Диск: не выгружено — ${y.reason}")
                            null -> {}
                        }
                        // Printed as it is for every success.
                        Text("Отправлено на сервер компании: ${result.cloudFiles}")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onOpenReports) { Text("Открыть отчёты") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}
