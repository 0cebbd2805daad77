/*
 * Result of generating a report: either Success, with the produced files, warnings, an optional
 * Yandex sync result and a count of files sent to the server, or Failure with a message.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import java.io.File
import ru.allevik.apartmentinspector.yadisk.YandexSyncResult

sealed interface ReportGenerationResult {
    data class Success(
        val files: List<File>,
        val warnings: List<String>,
        val yandex: YandexSyncResult?,
        /** Число файлов отчёта, отправленных на сервер компании. */
        val cloudFiles: Int = 0,
    ) : ReportGenerationResult
    data class Failure(val message: String) : ReportGenerationResult
}
