package ru.allevik.apartmentinspector.cloud

/** Итог одного прохода синхронизации. */
data class SyncReport(
    val pushed: Int,
    val pulled: Int,
    val downloaded: Int,
)
