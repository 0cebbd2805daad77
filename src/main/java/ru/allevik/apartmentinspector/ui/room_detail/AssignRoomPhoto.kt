/*
 * Resolves every photo pick to a defect id and hands all ids and the pool photo to the repository
 * in one call. Defects left out for being full are reported through the view model's messages, and
 * then zones and pool photos are reloaded.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.RoomPhoto
import ru.allevik.apartmentinspector.data.assignRoomPhoto

/**
 * Присваивает сохранённое фото комнаты нескольким дефектам (с невыбранных связь снимается).
 * Дефекты, у которых уже 6 фото, пропускаются —
 * об этом сообщается через [RoomDetailViewModel.messages].
 */
internal suspend fun RoomDetailViewModel.assignRoomPhoto(
    picks: List<PhotoPick>,
    photo: RoomPhoto,
) {
    val defectIds = picks.map { pick ->
        val zoneId = repository.getOrCreateZone(roomId, pick.zoneName)
        // Catalog and custom picks go through findOrAddDefectEntry in the pick's zone. A custom
        // pick's norm reference becomes null when it is blank.
        when (val target = pick.target) {
            is DefectTarget.Existing -> target.defectId
            is DefectTarget.FromCatalog -> repository.findOrAddDefectEntry(
                zoneId,
                target.item.resolvedDescription(target.value),
                target.item.normReference,
            )

            is DefectTarget.Custom -> repository.findOrAddDefectEntry(
                zoneId,
                target.description.trim(),
                target.normReference?.trim()?.takeIf { it.isNotBlank() },
            )
        }
    }
    val full = repository.assignRoomPhoto(defectIds, photo, MAX_PHOTOS_PER_DEFECT)
    if (full.isNotEmpty()) {
        // Example: with three distinct defects picked and one full, the count message is sent; if
        // all three are full, the single-defect message is sent instead.
        _messages.tryEmit(
            if (full.size == defectIds.distinct().size) {
                "У этого дефекта уже $MAX_PHOTOS_PER_DEFECT фото — выберите другой"
            } else {
                "Не добавлено к ${full.size} дефект(ам): там уже $MAX_PHOTOS_PER_DEFECT фото"
            },
        )
    }
    refresh()
}
