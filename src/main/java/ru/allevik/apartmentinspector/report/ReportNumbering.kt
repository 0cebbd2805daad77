/*
 * Numbers all defects from 1 across the whole object, returning a copy in unchanged order.
 */
package ru.allevik.apartmentinspector.report

import ru.allevik.apartmentinspector.data.ObjectReportData

/** Сквозная нумерация дефектов по порядку помещений, зон и дефектов. */
object ReportNumbering {
    fun renumber(data: ObjectReportData): ObjectReportData {
        var n = 1
        val rooms = data.rooms.map { room ->
            val zones = room.zones.map { zone ->
                val defects = zone.defects.map { d -> d.copy(number = n++) }
                zone.copy(defects = defects)
            }
            room.copy(zones = zones)
        }
        return data.copy(rooms = rooms)
    }
}
