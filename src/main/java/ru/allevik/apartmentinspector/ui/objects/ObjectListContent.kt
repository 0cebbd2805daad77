/*
 * Fills a lazy column with one ObjectCard per inspection object, in list order. Each card gets
 * open, move and delete handlers that are built from that object together with the callback or the
 * shared states objectToMove and objectPendingDelete.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.text.SimpleDateFormat
import ru.allevik.apartmentinspector.data.InspectionObject

// Содержимое списка: по карточке на объект; имя папки показывается только когда фильтр не по конкретной папке.
internal class ObjectListContent(
    private val objects: State<List<InspectionObject>>,
    private val dateFormat: SimpleDateFormat,
    private val folderNames: Map<Long, String>,
    private val filter: State<FolderFilter>,
    private val onOpenObject: (Long) -> Unit,
    private val objectToMove: MutableState<InspectionObject?>,
    private val objectPendingDelete: MutableState<InspectionObject?>,
) : (LazyListScope) -> Unit {
    /**
     * Reads objects and filter through their State values at call time, so each rebuild of the
     * column uses the current list and filter.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // The folder name is null when the object has no folderId, when folderNames lacks that id,
        // or when a Folder filter is active.
        lazyColumn.items(objects.value, key = InspectionObjectKey, contentType = DefaultContentType) { obj ->
            ObjectCard(
                obj = obj,
                dateFormat = dateFormat,
                folderName = obj.folderId?.let { folderNames[it] }.takeIf { filter.value !is FolderFilter.Folder },
                onOpen = OpenObjectClick(onOpenObject, obj),
                onMove = MoveObjectClick(obj, objectToMove),
                onDelete = DeleteObjectClick(obj, objectPendingDelete),
            )
        }
    }
}
