/*
 * Sums effective remedy quantities per zone, method, unit and coefficient in first-seen order,
 * then prices each group by method and unit.
 */
package ru.allevik.apartmentinspector.report

import ru.allevik.apartmentinspector.data.ObjectReportData
import ru.allevik.apartmentinspector.data.RoomGeometryFormulas

/** Автосбор сметных строк из объёмов объекта. */
object DefectSmetaCalculator {
    private data class Key(
        val category: String,
        val method: String,
        val unit: String?,
        val complexity: Double,
    )

    fun buildLines(data: ObjectReportData, prices: Map<Pair<String, String>, Double>): List<SmetaLine> {
        val sums = LinkedHashMap<Key, Double>()
        for (room in data.rooms) for (zone in room.zones) for (r in zone.remedies) {
            // A null coefficient becomes 1.0, merging with explicit 1.0 entries.
            val key = Key(zone.name, r.method, r.unit, r.complexity ?: 1.0)
            // A null quantity adds zero, yet still creates the line.
            val qty = RoomGeometryFormulas.effectiveQuantity(r.method, r.quantity, zone.name, room.geometry) ?: 0.0
            sums[key] = (sums[key] ?: 0.0) + qty
        }
        return sums.map { (k, qty) ->
            val price = prices[k.method to (k.unit ?: "")] ?: 0.0
            SmetaLine(k.category, k.method, k.unit, k.complexity, qty, price)
        }
    }

    fun total(lines: List<SmetaLine>): Double = lines.sumOf { it.sum }
}
