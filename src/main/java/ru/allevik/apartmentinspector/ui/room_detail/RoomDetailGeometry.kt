/*
 * Builds the room's geometry from the stored room and its openings, and yields null while the room
 * is absent.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.RoomEntity
import ru.allevik.apartmentinspector.data.RoomGeometry
import ru.allevik.apartmentinspector.data.RoomOpening

/** Собранная геометрия комнаты (null, если комнаты нет). */
internal fun roomGeometry(
    entity: RoomEntity?,
    openings: List<RoomOpening>,
): RoomGeometry? {
    return entity?.let { RoomGeometry.of(it, openings) }
}
