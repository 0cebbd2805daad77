package ru.allevik.apartmentinspector.data

/** Ссылка из колонки таблицы на запись другого типа по ключу. */
data class SyncRef(val column: String, val type: String, val key: String)
