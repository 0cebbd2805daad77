/*
 * Maps each sync status to an icon and a Russian description. The button shows the icon, uses the
 * description as its accessibility label, and runs the given click callback.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.allevik.apartmentinspector.cloud.SyncStatus

/** Иконка статуса синхронизации; нажатие — синхронизировать сейчас. */
@Composable
internal fun SyncStatusButton(status: SyncStatus, onClick: () -> Unit) {
    // This when is an expression assigned to a value, so it must cover every status. Together with
    // syncStatusText, it must be extended when a status is added.
    val icon = when (status) {
        SyncStatus.Idle -> Icons.Default.Cloud
        SyncStatus.Syncing -> Icons.Default.Sync
        is SyncStatus.Synced -> Icons.Default.CloudDone
        is SyncStatus.Failed -> Icons.Default.SyncProblem
        is SyncStatus.Pending -> Icons.Default.CloudUpload
    }
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = syncStatusText(status))
    }
}

/**
 * Synced formats its at timestamp as hours and minutes, creating a new formatter on each call.
 * Failed embeds its message and Pending embeds its count.
 */
internal fun syncStatusText(status: SyncStatus): String = when (status) {
    SyncStatus.Idle -> "Синхронизация не выполнялась"
    SyncStatus.Syncing -> "Идёт синхронизация"
    is SyncStatus.Synced ->
        "Синхронизировано в " + SimpleDateFormat("HH:mm", Locale("ru")).format(Date(status.at))
    is SyncStatus.Failed -> "Ошибка синхронизации: ${status.message}"
    is SyncStatus.Pending -> "Ждут отправки: ${status.count}"
}
