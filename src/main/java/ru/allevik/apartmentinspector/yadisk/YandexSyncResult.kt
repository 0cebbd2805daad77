package ru.allevik.apartmentinspector.yadisk

/**
 * Итог одной попытки выгрузки готового отчёта в Яндекс.Диск.
 */
sealed class YandexSyncResult {
    /** Отчёт выгружен: [fileCount] файлов в `…/<объект>/<отчёт>/`. */
    data class Success(val fileCount: Int) : YandexSyncResult()

    /** Не удалось: [reason] — текст причины. */
    data class Failure(val reason: String) : YandexSyncResult()
}
