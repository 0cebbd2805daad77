/*
 * Models sync state as a sealed set of cases, so a `when` over SyncStatus can cover every case.
 */
package ru.allevik.apartmentinspector.cloud

/** Состояние синхронизации. */
sealed interface SyncStatus {
    data object Idle : SyncStatus
    data object Syncing : SyncStatus
    data class Synced(val at: Long) : SyncStatus
    data class Failed(val message: String) : SyncStatus
    data class Pending(val count: Int) : SyncStatus
}
