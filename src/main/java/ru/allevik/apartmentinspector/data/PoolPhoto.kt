package ru.allevik.apartmentinspector.data

/**
 * Комнатное фото и его текущие привязки к дефектам.
 * [assigned] — true, когда фото привязано хотя бы к одному дефекту.
 */
data class PoolPhoto(
    val photo: RoomPhoto,
    val links: List<RoomDefectPhotoLink>,
) {
    /**
     * Recomputed from links on each read.
     */
    val assigned: Boolean get() = links.isNotEmpty()
}
