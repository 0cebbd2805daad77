/*
 * Counts of zones, defects and photos for one room.
 */
package ru.allevik.apartmentinspector.ui.object_detail

data class RoomSummary(
    val zoneCount: Int,
    val defectCount: Int,
    val photoCount: Int,
)
