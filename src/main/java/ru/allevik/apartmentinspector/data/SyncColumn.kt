package ru.allevik.apartmentinspector.data

/** Колонка таблицы для синхронизации. */
data class SyncColumn(val name: String, val kind: Kind) {
    /**
     * The names match SQLite storage classes.
     */
    enum class Kind { TEXT, INTEGER, REAL }
}
