package ru.allevik.apartmentinspector.yadisk

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Оркестратор выгрузки готового отчёта в Яндекс.Диск.
 *
 * Работает синхронно (сетевые вызовы), поэтому вызывается с фонового потока.
 * Ошибки ввода-вывода не выбрасываются наружу, а возвращаются как [YandexSyncResult.Failure].
 */
object YandexDiskSync {

    /**
     * Выгрузить файлы папки отчёта [reportDir] в
     * `<rootPath>/<объект>/<reportDir.name>/`.
     *
     * Объект берётся из РОДИТЕЛЬСКОЙ папки, а имя отчёта = `reportDir.name`.
     *
     * Если токен не задан — возвращает понятную ошибку.
     */
    fun sync(context: Context, reportDir: File): YandexSyncResult {
        val token = YandexDiskSettings.token(context)
            ?: return YandexSyncResult.Failure("Яндекс.Диск не настроен: не указан OAuth-токен")

        val objectFolder = reportDir.parentFile?.name
            ?: return YandexSyncResult.Failure("Не удалось определить папку объекта для «${reportDir.name}»")

        // Выгружаются только обычные файлы, вложенные папки пропускаются.
        val files = reportDir.listFiles()?.filter { it.isFile } ?: emptyList()
        if (files.isEmpty()) {
            return YandexSyncResult.Failure("В папке «${reportDir.name}» нет файлов для отправки")
        }

        return try {
            val client = YandexDiskClient(token)
            val root = YandexDiskSettings.rootPath(context).trimEnd('/')

            // <root>/<объект>, затем <root>/<объект>/<отчёт> — последовательно.
            client.ensureFolder("$root/$objectFolder")
            val reportFolder = "$root/$objectFolder/${reportDir.name}"
            client.ensureFolder(reportFolder)

            for (file in files) {
                client.uploadFile(reportFolder, file)
            }
            YandexSyncResult.Success(files.size)
        } catch (e: IOException) {
            YandexSyncResult.Failure("Ошибка Яндекс.Диска: ${e.message}")
        }
    }
}
