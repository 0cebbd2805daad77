/*
 * Wraps the app's Room database behind suspend and Flow methods for folders, inspection objects,
 * rooms, zones, defect entries, zone remedies, photos, openings, price catalog and smeta index
 * overrides. Each insert of an ordered child first asks its DAO for the next order index within
 * the parent, then inserts, so new rows go after existing ones. Room photos form a pool per room;
 * assigning one copies its file path into defect Photo rows, and pool photos are matched to those
 * rows by file path. Multi-step photo changes run inside db.withTransaction. Report loading walks
 * object, rooms, zones, defects, photos and remedies, and flattens them into report data classes.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow

/**
 * Единая точка доступа к DAO приложения.
 */
class InspectionRepository(internal val db: AppDatabase) {

    /**
     * Each DAO property is a getter, so every use calls the database's accessor again instead of
     * keeping a stored field.
     */
    private val objectDao get() = db.objectDao()
    private val roomDao get() = db.roomDao()
    private val zoneDao get() = db.zoneDao()
    private val defectEntryDao get() = db.defectEntryDao()
    private val zoneRemedyDao get() = db.zoneRemedyDao()
    /**
     * photoDao and roomPhotoDao are internal, visible to the module, while the other DAOs stay
     * private.
     */
    internal val photoDao get() = db.photoDao()
    private val roomOpeningDao get() = db.roomOpeningDao()
    internal val roomPhotoDao get() = db.roomPhotoDao()
    private val priceCatalogDao get() = db.priceCatalogDao()
    private val smetaDao get() = db.smetaDao()
    private val folderDao get() = db.folderDao()

    // ── Папки ───────────────────────────────────────────────────────────────

    fun observeFolders(): Flow<List<FolderEntity>> = folderDao.observeAll()

    /**
     * The order index is read before the insert, so the new folder follows existing ones; the
     * result is the inserted row id.
     */
    suspend fun addFolder(name: String): Long =
        folderDao.insert(FolderEntity(name = name, orderIndex = folderDao.nextOrderIndex()))

    /**
     * copy keeps the folder's id, so the update targets the same row with only the name changed.
     */
    suspend fun renameFolder(folder: FolderEntity, name: String) =
        folderDao.update(folder.copy(name = name))

    suspend fun deleteFolder(folder: FolderEntity) = folderDao.delete(folder)

    suspend fun moveObjectToFolder(objectId: Long, folderId: Long?) =
        objectDao.moveToFolder(objectId, folderId)

    // ── Объекты ─────────────────────────────────────────────────────────────

    fun observeObjects(): Flow<List<InspectionObject>> = objectDao.observeAll()
    fun observeObject(id: Long): Flow<InspectionObject?> = objectDao.observeById(id)
    /**
     * createdAt is stamped with the current wall-clock milliseconds here, not taken from the
     * caller; the optional fields default to null and flooded to false; the result is the new
     * object's id.
     */
    suspend fun createObject(
        title: String,
        address: String,
        clientName: String?,
        clientPassport: String?,
        inspectionDate: Long,
        zaklStreetAddress: String? = null,
        zaklHouseNumber: String? = null,
        zaklApartmentNumber: String? = null,
        folderId: Long? = null,
        createdBy: String? = null,
        flooded: Boolean = false
    ): Long = objectDao.insert(
        InspectionObject(
            title = title,
            address = address,
            clientName = clientName,
            clientPassport = clientPassport,
            inspectionDate = inspectionDate,
            createdAt = System.currentTimeMillis(),
            zaklStreetAddress = zaklStreetAddress,
            zaklHouseNumber = zaklHouseNumber,
            zaklApartmentNumber = zaklApartmentNumber,
            folderId = folderId,
            createdBy = createdBy,
            flooded = flooded
        )
    )

    suspend fun updateObject(obj: InspectionObject) = objectDao.update(obj)
    suspend fun deleteObject(obj: InspectionObject) = objectDao.delete(obj)

    // ── Помещения ───────────────────────────────────────────────────────────

    fun observeRooms(objectId: Long): Flow<List<RoomEntity>> = roomDao.observeByObject(objectId)
    fun observeRoom(id: Long): Flow<RoomEntity?> = roomDao.observeById(id)
    suspend fun getRoom(id: Long): RoomEntity? = roomDao.getById(id)
    /**
     * Returns null when no object has this id.
     */
    suspend fun getObjectUuid(objectId: Long): String? = objectDao.getById(objectId)?.uuid

    /**
     * The order index is counted within this object, so rooms of different objects keep separate
     * sequences.
     */
    suspend fun addRoom(objectId: Long, name: String): Long =
        roomDao.insert(
            RoomEntity(
                objectId = objectId,
                name = name,
                orderIndex = roomDao.nextOrderIndex(objectId)
            )
        )

    suspend fun updateRoom(room: RoomEntity) = roomDao.update(room)
    suspend fun deleteRoom(room: RoomEntity) = roomDao.delete(room)

    // ── Зоны / Записи дефектов ──────────────────────────────────────────────

    suspend fun addZone(roomId: Long, name: String): Long =
        zoneDao.insert(
            ZoneEntity(
                roomId = roomId,
                name = name,
                orderIndex = zoneDao.nextOrderIndex(roomId)
            )
        )

    suspend fun updateZone(zone: ZoneEntity) = zoneDao.update(zone)
    suspend fun deleteZone(zone: ZoneEntity) = zoneDao.delete(zone)

    /** Возвращает ID такой же записи в зоне или создаёт новую (описание без крайних пробелов). */
    suspend fun findOrAddDefectEntry(zoneId: Long, description: String, normReference: String?): Long {
        // Trimming makes "  Crack " and "Crack" the same entry, both for lookup and for storage.
        val clean = description.trim()
        // On a match the existing id is returned and the given normReference is ignored; nothing
        // is written.
        defectEntryDao.findSame(zoneId, clean)?.let { return it.id }
        // New entries made here get no number (null).
        return addDefectEntry(zoneId, null, clean, normReference)
    }

    /**
     * Trims the same way findOrAddDefectEntry does, so both methods agree on what counts as the
     * same defect.
     */
    suspend fun findSameDefect(zoneId: Long, description: String): DefectEntry? =
        defectEntryDao.findSame(zoneId, description.trim())

    suspend fun deleteDefectEntry(defect: DefectEntry) = defectEntryDao.delete(defect)

    /**
     * The zone name is passed to findByName as given, without trimming, unlike defect
     * descriptions; a miss creates the zone and returns its new id.
     */
    suspend fun getOrCreateZone(roomId: Long, name: String): Long =
        zoneDao.findByName(roomId, name)?.id ?: addZone(roomId, name)

    /**
     * The description is stored exactly as passed, with no trimming; the order index counts
     * entries within the zone.
     */
    suspend fun addDefectEntry(
        zoneId: Long,
        number: Int?,
        description: String,
        normReference: String?
    ): Long = defectEntryDao.insert(
        DefectEntry(
            zoneId = zoneId,
            number = number,
            description = description,
            normReference = normReference,
            orderIndex = defectEntryDao.nextOrderIndex(zoneId)
        )
    )

    // ── Работы по зоне ──────────────────────────────────────────────────────

    suspend fun addZoneRemedy(
        zoneId: Long,
        method: String,
        unit: String?,
        quantity: Double?,
        note: String?,
        complexity: Double? = null
    ): Long = zoneRemedyDao.insert(
        ZoneRemedy(
            zoneId = zoneId,
            method = method,
            unit = unit,
            quantity = quantity,
            note = note,
            orderIndex = zoneRemedyDao.nextOrderIndex(zoneId),
            complexity = complexity
        )
    )

    /**
     * Remedies and defect entries of a zone take order indexes from different DAOs, so their
     * sequences are independent.
     */
    suspend fun getZoneRemedies(zoneId: Long): List<ZoneRemedy> = zoneRemedyDao.getByZone(zoneId)
    suspend fun deleteZoneRemedy(remedy: ZoneRemedy) = zoneRemedyDao.delete(remedy)
    suspend fun updateZoneRemedy(remedy: ZoneRemedy) = zoneRemedyDao.update(remedy)

    // ── Фото дефектов ───────────────────────────────────────────────────────

    suspend fun countPhotos(defectEntryId: Long): Int =
        photoDao.getByDefect(defectEntryId).size

    /**
     * The caption defaults to null; the order index counts photos within this defect entry.
     */
    suspend fun addPhoto(defectEntryId: Long, filePath: String, caption: String? = null): Long =
        photoDao.insert(
            Photo(
                defectEntryId = defectEntryId,
                filePath = filePath,
                caption = caption,
                createdAt = System.currentTimeMillis(),
                orderIndex = photoDao.nextOrderIndex(defectEntryId)
            )
        )

    suspend fun deletePhoto(photo: Photo) = photoDao.delete(photo)

    // ── Проёмы ──────────────────────────────────────────────────────────────

    fun observeOpenings(roomId: Long): Flow<List<RoomOpening>> = roomOpeningDao.observeByRoom(roomId)

    /**
     * The area is stored as given; the order index counts openings within the room.
     */
    suspend fun addOpening(roomId: Long, kind: String, area: Double): Long =
        roomOpeningDao.insert(
            RoomOpening(
                roomId = roomId,
                kind = kind,
                area = area,
                orderIndex = roomOpeningDao.nextOrderIndex(roomId)
            )
        )

    suspend fun updateOpening(opening: RoomOpening) = roomOpeningDao.update(opening)
    suspend fun deleteOpening(opening: RoomOpening) = roomOpeningDao.delete(opening)

    // ── Фото помещений ──────────────────────────────────────────────────────

    suspend fun loadRoomPhotos(roomId: Long): List<PoolPhoto> {
        // Groups the room's defect-photo links by file path, so each pool photo finds its links
        // with one map lookup; a photo with no links gets an empty list.
        val links = roomPhotoDao.getDefectPhotoLinks(roomId).groupBy { it.filePath }
        // The result keeps the order returned by getByRoom.
        return roomPhotoDao.getByRoom(roomId).map { rp ->
            PoolPhoto(rp.photo, links[rp.photo.filePath].orEmpty())
        }
    }

    /**
     * Uses the same file-path match as loadRoomPhotos, but for one photo, re-reading every link of
     * its room.
     */
    internal suspend fun linksOf(photo: RoomPhoto): List<RoomDefectPhotoLink> =
        roomPhotoDao.getDefectPhotoLinks(photo.roomId).filter { it.filePath == photo.filePath }

    /**
     * Zones are read once, then each zone's defects, each defect's photos and each zone's remedies
     * are read in turn, so query count grows with the number of zones and defects.
     */
    suspend fun loadZonesWithDefects(roomId: Long): List<ZoneWithDefects> =
        zoneDao.getByRoom(roomId).map { zone ->
            ZoneWithDefects(
                zone = zone,
                defects = defectEntryDao.getByZone(zone.id).map { defect ->
                    DefectWithPhotos(defect, photoDao.getByDefect(defect.id))
                },
                remedies = zoneRemedyDao.getByZone(zone.id)
            )
        }

    // ── Фото из пула помещения ─────────────────────────────────────────────

    suspend fun countRoomPhotos(roomId: Long): Int = roomPhotoDao.count(roomId)

    /**
     * The pool photo's order index counts photos within the room.
     */
    suspend fun addRoomPhoto(roomId: Long, filePath: String): Long =
        roomPhotoDao.insert(
            RoomPhoto(roomId = roomId, filePath = filePath, createdAt = System.currentTimeMillis(), orderIndex = roomPhotoDao.nextOrderIndex(roomId))
        )

    /**
     * Удаляет фото помещения вместе со связанными строками [Photo] дефектов
     * одной транзакцией.
     */
    suspend fun deleteRoomPhoto(photo: RoomPhoto) = db.withTransaction {
        // Every defect Photo in this room that shares the pool photo's file path is removed; the
        // getById check skips links whose row is already gone.
        for (link in linksOf(photo)) {
            photoDao.getById(link.photoId)?.let { photoDao.delete(it) }
        }
        // A Photo referenced directly by photoId is also deleted, when set and still present.
        photo.photoId?.let { photoDao.getById(it)?.let { own -> photoDao.delete(own) } }
        // The pool row goes last; inside the transaction either all these deletions apply or none
        // do.
        roomPhotoDao.delete(photo)
    }

    /**
     * Привязывает фото из пула к одному или нескольким дефектам одной
     * транзакцией. Возвращает ID дефектов, к которым фото не добавлено
     * из-за лимита [maxPhotosPerDefect].
     */
    suspend fun assignRoomPhoto(
        photo: RoomPhoto,
        defectEntryIds: List<Long>,
        maxPhotosPerDefect: Int
    ): List<Long> {
        // The file path is captured once and reused for every target defect.
        val filePath = photo.filePath
        return db.withTransaction {
            val rejected = mutableListOf<Long>()
            for (targetId in defectEntryIds) {
                // A defect that already holds this file is skipped silently and is not reported as
                // rejected; if an id repeats in the list, its second pass sees the row just
                // inserted and is skipped.
                if (photoDao.getByDefect(targetId).any { ph -> ph.filePath == filePath }) continue
                // The limit counts photos already on the defect: with maxPhotosPerDefect 5, a
                // defect holding 5 is rejected, one holding 4 gets the photo and reaches 5.
                if (photoDao.getByDefect(targetId).size >= maxPhotosPerDefect) {
                    rejected += targetId
                    continue
                }
                // Each insert takes a fresh order index, so several targets each get the photo at
                // the end of their own list.
                photoDao.insert(
                    Photo(
                        defectEntryId = targetId,
                        filePath = filePath,
                        caption = null,
                        createdAt = System.currentTimeMillis(),
                        orderIndex = photoDao.nextOrderIndex(targetId)
                    )
                )
            }
            // An empty list means every target either received the photo or already had it.
            rejected
        }
    }

    /** Привязка к одному дефекту; true — если лимит фото дефекта не помешал. */
    suspend fun assignRoomPhoto(photo: RoomPhoto, defectEntryId: Long, maxPhotosPerDefect: Int): Boolean =
        assignRoomPhoto(photo, listOf(defectEntryId), maxPhotosPerDefect).isEmpty()

    /** Используется ли файл в фото дефектов или в фото помещений. */
    suspend fun isFileReferenced(filePath: String): Boolean =
        photoDao.countByPath(filePath) > 0 || roomPhotoDao.countByPath(filePath) > 0

    /**
     * Returns null when the object id is not found; rooms follow getByObject order.
     */
    suspend fun loadReportData(objectId: Long): ObjectReportData? {
        val obj = objectDao.getById(objectId) ?: return null
        // General photos are the room's pool photos whose assigned flag is false, listed by file
        // path.
        val rooms = roomDao.getByObject(objectId).map { room ->
            RoomReportData(
                room = room,
                zones = loadZonesWithDefects(room.id).map { zwd ->
                    ZoneData(
                        name = zwd.zone.name,
                        defects = zwd.defects.map { dwp ->
                            DefectEntryData(
                                number = dwp.defect.number,
                                description = dwp.defect.description,
                                normReference = dwp.defect.normReference,
                                photoPaths = dwp.photos.map { it.filePath }
                            )
                        },
                        remedies = zwd.remedies.map {
                            // Remedy fields are copied one to one into the report line.
                            RemedyLineData(
                                method = it.method,
                                unit = it.unit,
                                quantity = it.quantity,
                                note = it.note,
                                complexity = it.complexity
                            )
                        }
                    )
                },
                openings = roomOpeningDao.getByRoom(room.id),
                generalPhotos = loadRoomPhotos(room.id).filter { !it.assigned }.map { it.photo.filePath }
            )
        }
        // The report pairs the stored object with its per-room data.
        return ObjectReportData(obj, rooms)
    }

    // ── Расценки ────────────────────────────────────────────────────────────

    fun observePriceCatalog(): Flow<List<PriceCatalogEntry>> = priceCatalogDao.observeAll()
    /**
     * Prices are keyed by the (method, unit) pair; if two rows share a pair, associate keeps the
     * later one.
     */
    suspend fun getPriceMap(): Map<Pair<String, String>, Double> =
        priceCatalogDao.getAll().associate { (it.method to it.unit) to it.unitPrice }

    /**
     * Upsert overwrites the price for an existing entry instead of adding a second one: the entry
     * keeps the id of the (method, unit) row that getPriceMap reads.
     */
    suspend fun setPrice(method: String, unit: String, unitPrice: Double, category: String, updatedAt: Long = System.currentTimeMillis()) =
        priceCatalogDao.upsert(
            PriceCatalogEntry(id = priceCatalogDao.findId(method, unit) ?: 0, method = method, unit = unit, unitPrice = unitPrice, category = category, updatedAt = updatedAt)
        )

    // ── Смета ───────────────────────────────────────────────────────────────

    /** Личные индексы расценок пользователя (код → значение). */
    suspend fun getSmetaIndexOverrides(): Map<String, Double> =
        smetaDao.getIndexOverrides().associate { it.code to it.priceIndex }

    /** Задаёт личный индекс; null — удаляет его. */
    suspend fun setSmetaIndexOverride(code: String, index: Double?) {
        // A null index removes the personal override for the code instead of storing a value.
        if (index == null) {
            smetaDao.deleteIndexOverride(code)
        } else {
            // The override is upserted by code and stamped with the current time.
            smetaDao.upsertIndexOverride(
                SmetaIndexOverride(code = code, priceIndex = index, updatedAt = System.currentTimeMillis())
            )
        }
    }
}
