package ru.allevik.apartmentinspector.ui.settings

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.allevik.apartmentinspector.yadisk.YandexDiskClient
import ru.allevik.apartmentinspector.yadisk.YandexDiskSettings

/**
 * Проверка подключения к Яндекс.Диску: токен принимается, а папка [rootPath]
 * (после нормализации) существует или создаётся. `null` — всё работает, иначе текст ошибки.
 */
suspend fun testConnection(token: String, rootPath: String): String? = withContext(Dispatchers.IO) {
    val clean = token.trim()
    if (clean.isEmpty()) return@withContext "Укажите OAuth-токен"
    try {
        val client = YandexDiskClient(clean)
        client.checkToken()
        client.ensureFolder(YandexDiskSettings.normalizeRootPath(rootPath))
        null
    } catch (e: IOException) {
        e.message ?: "Ошибка Яндекс.Диска"
    }
}
