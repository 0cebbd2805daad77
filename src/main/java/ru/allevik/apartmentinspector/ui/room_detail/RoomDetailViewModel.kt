/*
 * Holds the state of one room's detail screen and turns user edits into repository writes on
 * viewModelScope. Room, openings, the flooded flag and geometry follow repository flows. Zones
 * with their defects and the room photo pool are loaded snapshots, which refresh() replaces after
 * each change to them. Deletions remove database rows first, then delete on disk only the files
 * that no remaining row refers to. Messages for the user go out through a shared flow, which the
 * assignRoomPhoto extension also feeds.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import ru.allevik.apartmentinspector.data.DefectCatalogItem
import ru.allevik.apartmentinspector.data.DefectEntry
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.data.Photo
import ru.allevik.apartmentinspector.data.PoolPhoto
import ru.allevik.apartmentinspector.data.RoomEntity
import ru.allevik.apartmentinspector.data.RoomGeometry
import ru.allevik.apartmentinspector.data.RoomOpening
import ru.allevik.apartmentinspector.data.RoomPhoto
import ru.allevik.apartmentinspector.data.ZoneEntity
import ru.allevik.apartmentinspector.data.ZoneRemedy
import ru.allevik.apartmentinspector.data.ZoneWithDefects

/**
 * Per-defect photo cap. It is applied in addPhotos, passed to the repository when pool photos are
 * assigned, and quoted in the messages.
 */
const val MAX_PHOTOS_PER_DEFECT = 6
/**
 * Cap on photos in the room's shared pool, checked in addRoomPhotos.
 */
const val MAX_ROOM_PHOTOS = 20

/**
 * repository and roomId are internal so that the extensions assignRoomPhoto and emitFlooded in
 * this package can reach them.
 */
class RoomDetailViewModel(
    internal val repository: InspectionRepository,
    internal val roomId: Long,
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the repository flow running for five seconds after the last
     * collector leaves. Until a room arrives the value is null, which updateRoomMetrics treats as
     * nothing to save.
     */
    val room: StateFlow<RoomEntity?> = repository.observeRoom(roomId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val openings: StateFlow<List<RoomOpening>> = repository.observeOpenings(roomId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Признак «объект подтоплен» для комнаты; пересчитывается при смене помещения. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val flooded: StateFlow<Boolean> = room
        .transformLatest { emitFlooded(this@RoomDetailViewModel, it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** Геометрия помещения из сохранённых размеров и проёмов; null, пока помещение не загружено. */
    val geometry: StateFlow<RoomGeometry?> =
        combine(room, openings) { r, ops ->
            roomGeometry(r, ops)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Snapshot of zones with their defects and photos, replaced only by refresh(). photoPaths
     * reads it to find files before a delete.
     */
    private val _zones = MutableStateFlow<List<ZoneWithDefects>>(emptyList())
    val zones: StateFlow<List<ZoneWithDefects>> = _zones.asStateFlow()

    private val _roomPhotos = MutableStateFlow<List<PoolPhoto>>(emptyList())
    val roomPhotos: StateFlow<List<PoolPhoto>> = _roomPhotos.asStateFlow()

    /** Короткие сообщения для показа пользователю. */
    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * Replay is 0, so a message sent while nothing collects is not kept. The four-slot buffer
     * absorbs bursts for a slow collector; beyond that, tryEmit returns false and the message is
     * dropped.
     */
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    init {
        // Loads zones and pool photos once at creation. Room and openings need no such call
        // because they come from flows.
        refresh()
    }

    internal fun refresh() {
        // Runs in its own coroutine. Callers invoke it after their awaited write, so the reload
        // starts only once that write has returned. Zones are loaded before pool photos.
        viewModelScope.launch {
            _zones.value = repository.loadZonesWithDefects(roomId)
            _roomPhotos.value = repository.loadRoomPhotos(roomId)
        }
    }

    /** Сохранить размеры помещения и количество приборов. */
    fun updateRoomMetrics(metrics: RoomMetrics) {
        // Silently ignored while room.value is null, which is also the case before room has a
        // collector. copy keeps every field that metrics does not set.
        val current = room.value ?: return
        viewModelScope.launch {
            // No refresh() follows, because the room value comes from the observed flow and not
            // from the reloaded snapshot.
            repository.updateRoom(
                current.copy(
                    perimeter = metrics.perimeter,
                    area = metrics.area,
                    height = metrics.height,
                    bathCount = metrics.bathCount,
                    sinkCount = metrics.sinkCount,
                    toiletCount = metrics.toiletCount,
                    mixerCount = metrics.mixerCount,
                    lampCount = metrics.lampCount,
                    socketCount = metrics.socketCount,
                ),
            )
        }
    }

    /** Добавить проём/вычет заданной площади. */
    fun addOpening(kind: String, area: Double) {
        // Zero or negative areas are ignored without a message; updateOpening applies the same
        // check.
        if (area <= 0.0) return
        viewModelScope.launch { repository.addOpening(roomId, kind, area) }
    }

    /** Отредактировать площадь проёма. */
    fun updateOpening(opening: RoomOpening, area: Double) {
        if (area <= 0.0) return
        viewModelScope.launch { repository.updateOpening(opening.copy(area = area)) }
    }

    fun deleteOpening(opening: RoomOpening) {
        viewModelScope.launch { repository.deleteOpening(opening) }
    }

    fun addZone(name: String) {
        // Blank names are dropped, and getOrCreateZone receives the trimmed name.
        if (name.isBlank()) return
        viewModelScope.launch {
            repository.getOrCreateZone(roomId, name.trim())
            refresh()
        }
    }

    /** Сохранить изменённый раздел (например, новое название). */
    fun updateZone(zone: ZoneEntity) {
        viewModelScope.launch {
            repository.updateZone(zone)
            refresh()
        }
    }

    fun deleteZone(zone: ZoneEntity) {
        viewModelScope.launch {
            // Paths are read from the zones snapshot before the rows go. They are checked only
            // after deleteZone, so the removed rows no longer count as references. Files still
            // used by other rows stay.
            val paths = photoPaths { it.zone.id == zone.id }
            repository.deleteZone(zone)
            deleteUnreferenced(paths)
            refresh()
        }
    }

    fun addDefect(zoneId: Long, description: String, normReference: String?) {
        if (description.isBlank()) return
        viewModelScope.launch {
            addOrReuseDefect(zoneId, description.trim(), normReference?.trim()?.ifBlank { null })
            refresh()
        }
    }

    fun addDefectFromCatalog(zoneId: Long, item: DefectCatalogItem, value: String?) {
        viewModelScope.launch {
            addOrReuseDefect(zoneId, item.resolvedDescription(value), item.normReference)
            refresh()
        }
    }

    /**
     * Если в зоне уже есть такой же дефект — показать сообщение и не дублировать.
     * Иначе создать запись. Возвращает id существующего или нового дефекта.
     */
    private suspend fun addOrReuseDefect(
        zoneId: Long,
        description: String,
        normReference: String?,
    ): Long {
        // Matching is by zone and description only; the norm reference is not compared.
        val existing = repository.findSameDefect(zoneId, description)
        if (existing != null) {
            _messages.tryEmit("Такой дефект в этом разделе уже есть — фото добавляйте в него")
            return existing.id
        }
        return repository.addDefectEntry(zoneId, null, description, normReference)
    }

    fun deleteDefect(defect: DefectEntry) {
        viewModelScope.launch {
            // Follows the same order as deleteZone. photoPaths(defect.id) scans every zone and
            // keeps only this defect's photo paths.
            val paths = photoPaths(defect.id)
            repository.deleteDefectEntry(defect)
            deleteUnreferenced(paths)
            refresh()
        }
    }

    /** Файлы фото дефектов (раздела или одного дефекта), удаляемых вместе с ними. */
    private fun photoPaths(defectId: Long? = null, zone: (ZoneWithDefects) -> Boolean = { true }) =
        _zones.value.filter(zone).flatMap { it.defects }
            .filter { defectId == null || it.defect.id == defectId }
            .flatMap { d -> d.photos.map { it.filePath } }

    /** Удалить файлы, на которые больше не ссылается ни одно фото. */
    private suspend fun deleteUnreferenced(paths: List<String>) {
        // distinct makes each path be checked once. The Boolean from File.delete is ignored, so a
        // file that cannot be removed stays without notice.
        paths.distinct().filterNot { repository.isFileReferenced(it) }.forEach { File(it).delete() }
    }

    /** Добавить способы устранения в раздел, пропуская пустые и уже имеющиеся (без учёта регистра). */
    fun addZoneRemedies(zoneName: String, remedies: List<RemedyInput>) {
        if (remedies.isEmpty()) return
        viewModelScope.launch {
            val zoneId = repository.getOrCreateZone(roomId, zoneName)
            // Stored and new methods are compared trimmed and lowercased, and distinctBy keeps the
            // first input of each key. Example: with "Primer" stored, the inputs " primer ",
            // "Putty" and "PUTTY" add only "Putty". The zone is found or created even if nothing
            // is added.
            val existing = repository.getZoneRemedies(zoneId).map { it.method.trim().lowercase() }.toSet()
            remedies.distinctBy { it.method.trim().lowercase() }.forEach { r ->
                if (r.method.isNotBlank() && r.method.trim().lowercase() !in existing) {
                    // The method is stored trimmed; the unit is trimmed too, and a blank unit
                    // becomes null.
                    repository.addZoneRemedy(zoneId, r.method.trim(), r.unit?.trim()?.ifBlank { null }, r.quantity, null)
                }
            }
            refresh()
        }
    }

    fun updateRemedyQuantity(remedy: ZoneRemedy, quantity: Double?) {
        viewModelScope.launch {
            repository.updateZoneRemedy(remedy.copy(quantity = quantity))
            refresh()
        }
    }

    fun deleteRemedy(remedy: ZoneRemedy) {
        viewModelScope.launch {
            repository.deleteZoneRemedy(remedy)
            refresh()
        }
    }

    /** Сохранить фото для дефекта; не больше [MAX_PHOTOS_PER_DEFECT] фото на дефект. */
    fun addPhotos(defectEntryId: Long, filePaths: List<String>) {
        viewModelScope.launch {
            // With 4 photos stored and 5 paths given, only the first 2 paths are saved. The files
            // of the rest are deleted, without a message.
            val allowed = (MAX_PHOTOS_PER_DEFECT - repository.countPhotos(defectEntryId))
                .coerceAtLeast(0)
            // coerceAtLeast(0) is needed because take or drop with a negative count throws. A
            // defect already above the cap therefore gets none of the paths, and all of their
            // files are deleted.
            filePaths.take(allowed).forEach { path ->
                repository.addPhoto(defectEntryId, path)
            }
            filePaths.drop(allowed).forEach { File(it).delete() }
            refresh()
        }
    }

    fun deletePhoto(photo: Photo) {
        viewModelScope.launch {
            repository.deletePhoto(photo)
            // The row is removed first, so the check only counts other rows that share the file.
            val stillUsed = repository.isFileReferenced(photo.filePath)
            if (!stillUsed) File(photo.filePath).delete()
            refresh()
        }
    }

    /** Добавить фото в общий пул помещения (не больше [MAX_ROOM_PHOTOS]). */
    fun addRoomPhotos(filePaths: List<String>) {
        viewModelScope.launch {
            // free is negative when the pool already exceeds the cap, hence the coercion before
            // take and drop. Example: with 18 stored and 5 given, free is 2, so 2 are added, 3
            // files are deleted and the message is sent because 5 > 2.
            val free = MAX_ROOM_PHOTOS - repository.countRoomPhotos(roomId)
            filePaths.take(free.coerceAtLeast(0)).forEach { repository.addRoomPhoto(roomId, it) }
            filePaths.drop(free.coerceAtLeast(0)).forEach { File(it).delete() }
            if (filePaths.size > free) _messages.tryEmit("В пуле не больше $MAX_ROOM_PHOTOS фото")
            refresh()
        }
    }

    /** Удалить фото из пула; файл удаляем физически, если больше нигде не используется. */
    fun deleteRoomPhoto(photo: RoomPhoto) {
        viewModelScope.launch {
            repository.deleteRoomPhoto(photo)
            // As in deletePhoto, the reference check runs after the row is removed, so a file
            // still referenced by another row is kept.
            val stillUsed = repository.isFileReferenced(photo.filePath)
            if (!stillUsed) File(photo.filePath).delete()
            refresh()
        }
    }

    /**
     * Привязать фото из пула к выбранным дефектам (снятые отметки снимают привязку);
     * дефекты с [MAX_PHOTOS_PER_DEFECT] фото пропускаются с сообщением.
     */
    fun assignRoomPhoto(photo: RoomPhoto, picks: List<PhotoPick>) {
        // The argument order (picks, photo) selects the package extension of the same name rather
        // than this member, so this call does not recurse.
        viewModelScope.launch { assignRoomPhoto(picks, photo) }
    }
}
