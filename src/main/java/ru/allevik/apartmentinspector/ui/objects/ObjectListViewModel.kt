/*
 * Backs the object list screen by turning the repository's folder and object streams into
 * StateFlows that start empty and keep upstream collection alive for 5 seconds after the last
 * subscriber leaves. A folder filter held in a MutableStateFlow is combined with all objects to
 * give the visible sorted list, and per-folder counts are derived from the same streams. Every
 * mutation runs in viewModelScope and only writes through the repository; the exposed lists update
 * when the repository's flows emit again. Object creation is gated by the cloud's
 * remaining-inspection allowance and spends one inspection after the object exists.
 */
package ru.allevik.apartmentinspector.ui.objects

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.allevik.apartmentinspector.cloud.CloudManager
import ru.allevik.apartmentinspector.cloud.CloudSession
import ru.allevik.apartmentinspector.cloud.SyncStatus
import ru.allevik.apartmentinspector.data.FolderEntity
import ru.allevik.apartmentinspector.data.InspectionObject
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.debug.TestDataGenerator
import ru.allevik.apartmentinspector.ui.PhotoStorage

class ObjectListViewModel(
    private val repository: InspectionRepository,
    private val cloud: CloudManager
) : ViewModel() {

    val folders: StateFlow<List<FolderEntity>> = repository.observeFolders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val allObjects: StateFlow<List<InspectionObject>> = repository.observeObjects()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _filter = MutableStateFlow<FolderFilter>(FolderFilter.All)
    val filter: StateFlow<FolderFilter> = _filter

    /**
     * The list is recomputed whenever objects, filter or folders emit. Objects with a positive
     * inspectionDate sort before undated ones (date 0 or less), newest date first, with ties
     * broken by newer createdAt; for example, dates 0, 5 and 9 sort as 9, 5, 0.
     */
    val objects: StateFlow<List<InspectionObject>> =
        combine(allObjects, _filter, folders) { list, flt, folderList ->
            when (flt) {
                FolderFilter.All -> list
                FolderFilter.Unfiled -> list.filter { it.folderId == null }
                is FolderFilter.Folder -> list.filter { it.folderId == flt.id }
            }.sortedWith(
                compareByDescending<InspectionObject> { it.inspectionDate > 0L }
                    .thenByDescending { it.inspectionDate }
                    .thenByDescending { it.createdAt }
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Ключ 0 — все объекты, -1 — объекты без папки, остальные — id папок.
    val counts: StateFlow<Map<Long, Int>> =
        combine(allObjects, folders) { list, folderList ->
            val result = mutableMapOf<Long, Int>(
                0L to list.size,
                -1L to list.count { it.folderId == null }
            )
            // Folders with no objects still get an explicit entry with count 0.
            folderList.forEach { folder ->
                result[folder.id] = list.count { it.folderId == folder.id }
            }
            result
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    fun setFilter(filter: FolderFilter) {
        _filter.value = filter
    }

    val session: StateFlow<CloudSession?> = cloud.session
    val syncStatus: StateFlow<SyncStatus> = cloud.status

    fun createObject(
        title: String,
        address: String,
        clientName: String?,
        clientPassport: String?,
        inspectionDate: Long,
        zaklStreetAddress: String? = null,
        zaklHouseNumber: String? = null,
        zaklApartmentNumber: String? = null,
        flooded: Boolean = false,
        onCreated: (Long) -> Unit,
        onRefused: (String) -> Unit = {}
    ) {
        // Осмотр списывается только после фактического создания объекта.
        // Отказываем, только если остаток известен и исчерпан.
        val left = cloud.inspectionsLeft()
        // Refusal returns before any coroutine starts, so nothing is written to the repository.
        if (left != null && left <= 0) {
            onRefused("Закончились доступные осмотры. Подключитесь к интернету — " +
                "если оплачены новые, они появятся автоматически; иначе обратитесь " +
                "к администратору компании.")
            return
        }
        viewModelScope.launch {
            // The new object is placed in the selected folder; the All and Unfiled filters both
            // give a null folder id.
            val activeFolderId = (_filter.value as? FolderFilter.Folder)?.id
            // With no cloud session, createdBy is null.
            val ownerUsername = cloud.session.value?.username
            val id = repository.createObject(
                title, address, clientName, clientPassport, inspectionDate,
                zaklStreetAddress, zaklHouseNumber, zaklApartmentNumber,
                folderId = activeFolderId, createdBy = ownerUsername,
                flooded = flooded
            )
            // Spending happens only after the repository returns an id; if creation throws, the
            // coroutine stops before any inspection is spent and onCreated is not called.
            cloud.spendInspection()
            onCreated(id)
        }
    }

    fun deleteObject(obj: InspectionObject) {
        viewModelScope.launch { repository.deleteObject(obj) }
    }

    fun addFolder(name: String) {
        // Blank names are ignored and stored names are trimmed; renameFolder applies the same
        // rule.
        if (name.isBlank()) return
        viewModelScope.launch {
            val id = repository.addFolder(name.trim())
            // The filter switches to the new folder, so the list shows it right away, initially
            // empty.
            _filter.value = FolderFilter.Folder(id)
        }
    }

    fun renameFolder(folder: FolderEntity, name: String) {
        if (name.isBlank()) return
        viewModelScope.launch { repository.renameFolder(folder, name.trim()) }
    }

    fun deleteFolder(folder: FolderEntity) {
        viewModelScope.launch {
            repository.deleteFolder(folder)
            // The filter resets only when the deleted folder was the one selected, so the list is
            // never left filtered by a removed id.
            if (_filter.value == FolderFilter.Folder(folder.id)) {
                _filter.value = FolderFilter.All
            }
        }
    }

    /**
     * A null folderId makes the object unfiled, which is exactly what the Unfiled filter selects.
     */
    fun moveToFolder(obj: InspectionObject, folderId: Long?) {
        viewModelScope.launch { repository.moveObjectToFolder(obj.id, folderId) }
    }

    /** Запустить синхронизацию вручную. */
    fun syncNow() = cloud.syncNow()

    /** Сколько правок ждут отправки. */
    suspend fun pendingChanges(): Int = cloud.pendingChanges()

    /** Выйти из аккаунта. */
    fun logout() {
        viewModelScope.launch { cloud.logout() }
    }

    fun generateTestObject(context: Context, onCreated: (Long) -> Unit) {
        viewModelScope.launch {
            createTestObject(context, this@ObjectListViewModel, onCreated)
        }
    }

    /** Тестовый объект со случайными помещениями и фото из пула тестовых фото. */
    private suspend fun createTestObject(context: Context, vm: ObjectListViewModel, onCreated: (Long) -> Unit) {
        // The test photos' absolute paths are handed to the generator, and onCreated receives the
        // id it returns.
        val photos = PhotoStorage.listTestPhotos(context).map { it.absolutePath }
        onCreated(TestDataGenerator.generateObject(vm.repository, photos))
    }
}
