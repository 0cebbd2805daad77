package ru.allevik.apartmentinspector.data

/** Одна синхронизируемая таблица. `parent` — родитель, в которого вложен объект.
 *  `refs` — прочие ссылки на другие сущности.
 *  `fileColumn` — имя колонки с путём к локальному файлу-вложению (фото).
 *
 *  [columns] — переносимые колонки данных; ссылки на другие строки описаны
 *  в [parent] и [refs].
 */
data class SyncTable(
    val type: String,
    val table: String,
    val columns: List<SyncColumn>,
    val parent: SyncRef? = null,
    val refs: List<SyncRef> = emptyList(),
    val fileColumn: String? = null,
)
