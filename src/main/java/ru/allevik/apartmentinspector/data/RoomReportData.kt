/*
 * Bundles one room's data for a report: its zones, openings and general photos.
 */
package ru.allevik.apartmentinspector.data

/**
 * geometry is worked out again from room and openings each time it is read.
 */
data class RoomReportData(
    val room: RoomEntity,
    val zones: List<ZoneData>,
    val openings: List<RoomOpening> = emptyList(),
    val generalPhotos: List<String> = emptyList()
) {
    /** Геометрия помещения с учётом проёмов. */
    val geometry: RoomGeometry get() = RoomGeometry.of(room, openings)
}
