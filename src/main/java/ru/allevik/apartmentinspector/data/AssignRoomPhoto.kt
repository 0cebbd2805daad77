package ru.allevik.apartmentinspector.data

import androidx.room.withTransaction

/**
 * Привязывает комнатное фото [photo] к набору дефектов [defectEntryIds]:
 * - для дефектов, с которых связка снята, удаляет их копию фото из [PhotoDao];
 * - для новых дефектов создаёт копию фото, если не превышен лимит [maxPhotosPerDefect];
 * - выставляет поле [RoomPhoto.photoId].
 *
 * Пустой [defectEntryIds] удаляет все копии и обнуляет [RoomPhoto.photoId].
 * Возвращает id дефектов, куда фото не влезло из-за лимита [maxPhotosPerDefect].
 * Всё выполняется одной транзакцией.
 */
suspend fun InspectionRepository.assignRoomPhoto(
    defectEntryIds: List<Long>,
    photo: RoomPhoto,
    maxPhotosPerDefect: Int,
): List<Long> = db.withTransaction {
    // Duplicate ids are dropped so one defect never gets two copies and is never reported twice in
    // the skipped list.
    val targetIds = defectEntryIds.distinct()
    val currentLinks = linksOf(photo)

    // Снятые связи.
    currentLinks.filter { it.defectId !in targetIds }.forEach { link ->
        // Копию удаляем, только если она ещё есть в БД.
        photoDao.getById(link.photoId)?.let { photoDao.delete(it) }
    }

    // Добавленные связи: копия фото для каждого выбранного дефекта.
    val assignedByDefect = currentLinks
        .filter { it.defectId in targetIds }
        .associate { it.defectId to it.photoId }
        .toMutableMap()
    val skippedLimit = mutableListOf<Long>()
    for (defectId in targetIds) {
        if (defectId in assignedByDefect) continue
        // The limit counts every photo of the defect, not only copies of this room photo; a limit
        // of zero or less skips every newly chosen defect.
        if (photoDao.getByDefect(defectId).size >= maxPhotosPerDefect) {
            skippedLimit += defectId
            continue
        }
        assignedByDefect[defectId] = addPhoto(defectId, photo.filePath)
    }

    // photoId — копия первого (в порядке выбора) дефекта, у которого она есть.
    val effectivePhotoId = targetIds.firstNotNullOfOrNull { assignedByDefect[it] }
    // photoId becomes null when the list is empty or every chosen defect was skipped by the limit.
    roomPhotoDao.update(photo.copy(photoId = effectivePhotoId))
    skippedLimit
}
