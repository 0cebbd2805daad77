package ru.allevik.apartmentinspector.ui.objects

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import ru.allevik.apartmentinspector.cloud.SyncStatus

/**
 * Кнопка статуса: показывает текущий статус (в том числе текст ошибки) и запускает синхронизацию.
 */
internal class SyncStatusClick(
    private val viewModel: ObjectListViewModel,
    private val context: Context,
    private val syncStatus: State<SyncStatus>
) : () -> Unit
{
    override fun invoke()
    {
        Toast.makeText(context, syncStatusText(syncStatus.value), Toast.LENGTH_SHORT).show()
        viewModel.syncNow()
    }
}
