package ru.allevik.apartmentinspector.report

import java.io.File

/**
 * Результат выгрузки: созданные файлы и [warnings] — предупреждения, накопленные при выгрузке.
 */
data class ExportResult(
    val files: List<File>,
    val warnings: List<String>,
)
