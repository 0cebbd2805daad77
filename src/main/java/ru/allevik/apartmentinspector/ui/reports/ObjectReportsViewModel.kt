/*
 * Exposes one inspection object as a flow, and lists its report folders and their files on disk.
 * The object comes from the repository. Folders and files are reread on every call from the
 * directory that ReportExporter.objectDir returns: folders in descending name order, files in
 * ascending name order. A missing or unreadable directory makes listFiles return null, which
 * yields an empty list.
 */
package ru.allevik.apartmentinspector.ui.reports

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import ru.allevik.apartmentinspector.data.InspectionObject
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.report.ReportExporter

/** Наблюдает за объектом осмотра для экрана его отчётов. */
class ObjectReportsViewModel(repository: InspectionRepository, objectId: Long) : ViewModel() {

    /**
     * Holds null until the repository emits. It keeps collecting for 5 seconds after the last
     * subscriber leaves, so a short gap between subscribers does not restart the upstream.
     */
    val obj: StateFlow<InspectionObject?> = repository.observeObject(objectId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Папки отчётов объекта, новые первыми; нет папки объекта — нет отчётов. */
    fun folders(context: Context, obj: InspectionObject): List<File> =
        ReportExporter.objectDir(context, obj).listFiles()
            ?.filter { it.isDirectory }
            ?.sortedByDescending { it.name }
            .orEmpty()

    /** Файлы одной папки отчёта по имени. */
    fun files(context: Context, obj: InspectionObject, folderName: String): List<File> =
        File(ReportExporter.objectDir(context, obj), folderName).listFiles()
            ?.filter { it.isFile }
            ?.sortedBy { it.name }
            .orEmpty()
}
