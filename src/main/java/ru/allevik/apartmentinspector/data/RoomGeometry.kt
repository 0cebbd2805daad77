package ru.allevik.apartmentinspector.data

/**
 * Помещение вместе с площадями его проёмов (двери, окна, балконы). Счётчики берутся из
 * размеров списков.
 */
data class RoomGeometry(
    val room: RoomEntity,
    val doorAreas: List<Double> = emptyList(),
    val windowAreas: List<Double> = emptyList(),
    val balconyAreas: List<Double> = emptyList(),
) {
    /**
     * Counts come from the lists, not from room.doorCount or room.windowCount, so the two may
     * differ.
     */
    val doorCount: Int get() = doorAreas.size
    val windowCount: Int get() = windowAreas.size
    val balconyCount: Int get() = balconyAreas.size

    /**
     * Kinds match exactly and case-sensitively; openings of any other kind are dropped.
     */
    companion object {
        /** Собирает геометрию помещения, раскладывая проёмы по виду. */
        fun of(room: RoomEntity, openings: List<RoomOpening>) = RoomGeometry(
            room = room,
            doorAreas = openings.filter { it.kind == RoomOpening.KIND_DOOR }.map { it.area },
            windowAreas = openings.filter { it.kind == RoomOpening.KIND_WINDOW }.map { it.area },
            balconyAreas = openings.filter { it.kind == RoomOpening.KIND_BALCONY }.map { it.area },
        )
    }
}
