/*
 * Pairs one inspection object with its per-room report data.
 */
package ru.allevik.apartmentinspector.data

data class ObjectReportData(
    val obj: InspectionObject,
    val rooms: List<RoomReportData>,
)
