/*
 * Turns the remedy methods from the checklist into estimate work quantities, keyed by work code.
 * fromDefects goes through every room, zone and remedy and calls worksFor for each remedy.
 * worksFor takes the quantity and the geometry source from RoomGeometryFormulas, then picks the
 * work codes by that source and by keyword substrings in the lowercased method text. Within one
 * room each code keeps its largest value, rooms are summed, and totals are rounded to hundredths.
 * Unmatched methods are collected once each, in the order they are first met.
 */
package ru.allevik.apartmentinspector.report.smeta

import ru.allevik.apartmentinspector.data.ObjectReportData
import ru.allevik.apartmentinspector.data.RoomGeometry
import ru.allevik.apartmentinspector.data.RoomGeometryFormulas
import ru.allevik.apartmentinspector.data.RoomGeometryFormulas.Source

/**
 * По способам устранения из чек-листа формирует объёмы работ сметы.
 * Объёмы считаются через [RoomGeometryFormulas]; работа выбирается
 * по ключевым словам в тексте способа устранения. Что не сопоставилось,
 * попадает в [Result.skipped].
 */
object SmetaAutoFill {

    /** «пол» только в начале слова, так что «выполнение» — не пол. */
    private val FLOOR_WORD = Regex("(?<!\\p{L})пол")

    /** Способ «без замены» / «перекладка» — материал отдельно не учитывается. */
    private fun reusesMaterial(method: String): Boolean =
        "без замены" in method || "перекладк" in method

    /**
     * Keys in params follow the order in which each code first got a positive value.
     */
    data class Result(
        /** ключ работы → суммарный объём по объекту. */
        val params: Map<String, Double>,
        /** способы устранения из чек-листа, которые не удалось сопоставить. */
        val skipped: List<String>,
    )

    /**
     * Example: one room yields walls_paint 10 and 12, so it keeps 12; a second room yields 5, so
     * the total is 17.
     */
    fun fromDefects(data: ObjectReportData): Result {
        val params = LinkedHashMap<String, Double>()
        /**
         * A set, so a method skipped in several zones is listed once; texts that differ only in
         * surrounding spaces merge after trim.
         */
        val skipped = LinkedHashSet<String>()
        for (room in data.rooms) {
            // в пределах комнаты работа берётся по максимуму, между комнатами объёмы складываются
            val roomWorks = LinkedHashMap<String, Double>()
            val geometry = room.geometry
            // All zones of the room write into one roomWorks map, so the maximum is taken across
            // the whole room, not per zone.
            for (zone in room.zones) for (remedy in zone.remedies) {
                // A non-null map whose values are all zero counts as matched: it is neither
                // skipped nor added.
                val works = worksFor(remedy.method, remedy.unit, remedy.quantity, zone.name, geometry)
                if (works == null) {
                    skipped += remedy.method.trim()
                    continue
                }
                for ((code, value) in works) {
                    // Zero and negative values are dropped, so a code with no positive value in
                    // any room never reaches params.
                    if (value > 0.0) {
                        // The maximum, not the sum, so two remedies on the same surface of a room
                        // are not counted twice.
                        roomWorks[code] = maxOf(roomWorks[code] ?: 0.0, value)
                    }
                }
            }
            roomWorks.forEach { (code, value) ->
                params[code] = (params[code] ?: 0.0) + value
            }
        }
        /**
         * Rounds to hundredths: 17.456 gives 1745.6, which rounds to 1746 and then becomes 17.46.
         */
        return Result(
            params.mapValues { (_, value) -> Math.round(value * 100) / 100.0 },
            skipped.toList(),
        )
    }

    /**
     * Объёмы работ сметы под один способ устранения.
     * null — способ не удалось сопоставить с работой.
     */
    private fun worksFor(
        method: String,
        unit: String?,
        typed: Double?,
        zoneName: String,
        g: RoomGeometry,
    ): Map<String, Double>? {
        val m = method.trim().lowercase()
        // The raw method text is passed to the formulas. A null quantity becomes 0.0, and
        // fromDefects then drops the resulting codes.
        val quantity = RoomGeometryFormulas.effectiveQuantity(method, typed, zoneName, g) ?: 0.0
        val source = RoomGeometryFormulas.sourceFor(method, zoneName)
        return when (source) {
            // Branch order decides conflicts: a method that mentions both wallpaper and tile maps
            // to walls_wallpaper.
            Source.WALL_AREA -> when {
                "обо" in m -> mapOf("walls_wallpaper" to quantity)
                "плитк" in m -> mapOf("walls_tile" to quantity)
                "окраск" in m -> mapOf("walls_paint" to quantity)
                else -> null
            }
            // This source also covers ceilings. A stretch ceiling needs both keywords, and any
            // other painting maps to ceiling_paint. Linoleum and laminate add a material code
            // unless reusesMaterial holds.
            Source.FLOOR_AREA -> when {
                "потол" in m && "натяжн" in m -> mapOf("ceiling_stretch" to quantity)
                "окраск" in m -> mapOf("ceiling_paint" to quantity)
                "линолеум" in m -> if (reusesMaterial(m)) mapOf("floor_linoleum" to quantity)
                    else mapOf(
                        "floor_linoleum" to quantity,
                        "floor_linoleum_material" to quantity,
                    )
                "ламинат" in m -> if (reusesMaterial(m)) mapOf("floor_laminate" to quantity)
                    else mapOf(
                        "floor_laminate" to quantity,
                        "floor_laminate_material" to quantity,
                    )
                "плитк" in m -> mapOf("floor_tile" to quantity)
                "очистка" in m || "обеспыл" in m -> mapOf("floor_dedusting" to quantity)
                else -> null
            }
            Source.PLINTH -> mapOf("walls_plinth" to quantity)
            Source.TRIM -> mapOf("walls_trim" to quantity)
            // площади полотна и коробки — на долю дверей комнаты
            Source.DOORS -> mapOf(
                "door_count" to quantity,
                "door_leaf_area" to doorShare(g, quantity) * RoomGeometryFormulas.doorLeafArea(g),
                "door_frame_area" to doorShare(g, quantity) * RoomGeometryFormulas.doorOpeningArea(g),
            )
            // WINDOWS also writes slopes_area, so when both occur in one room the per-room maximum
            // keeps the larger value.
            Source.SLOPES -> mapOf("slopes_area" to quantity)
            // проём, откосы и подоконник — на долю окон комнаты
            Source.WINDOWS -> mapOf(
                "window_area" to
                    windowShare(g, quantity) * RoomGeometryFormulas.windowOpeningArea(g),
                "slopes_area" to
                    windowShare(g, quantity) * RoomGeometryFormulas.slopesArea(g),
                "sill_area" to
                    windowShare(g, quantity) * RoomGeometryFormulas.sillArea(g),
                "sill_length" to
                    windowShare(g, quantity) * RoomGeometryFormulas.sillLength(g),
            )
            // With quantity 1 and windowCount 2 the share is 0.5, so half of sillArea(g) is taken.
            // With windowCount 0 the share is 0 and the codes are dropped later.
            Source.SILLS -> mapOf(
                "sill_area" to windowShare(g, quantity) * RoomGeometryFormulas.sillArea(g),
                "sill_length" to windowShare(g, quantity) * RoomGeometryFormulas.sillLength(g),
            )
            // Count sources pass the quantity through unchanged as a number of pieces.
            Source.BATHS -> mapOf("bath_count" to quantity)
            Source.SINKS -> mapOf("sink_count" to quantity)
            Source.TOILETS -> mapOf("toilet_count" to quantity)
            Source.MIXERS -> mapOf("mixer_count" to quantity)
            Source.LAMPS -> mapOf("lamp_count" to quantity)
            Source.SOCKETS -> mapOf("socket_count" to quantity)
            // Without a geometry source the quantity comes from the typed value, not from
            // effectiveQuantity. A missing value gives 1 for a metal door and 0 for leveling or
            // plaster, and that 0 adds nothing. A balcony with no typed value and no balcony
            // openings returns null, so the method is skipped.
            null -> when {
                "металл" in m || "входн" in m -> mapOf(
                    "door_metal_area" to (typed ?: 1.0) * RoomGeometryFormulas.largestDoorArea(g),
                )
                "выравнивание" in m && FLOOR_WORD in m -> mapOf("floor_screed" to (typed ?: 0.0))
                "выравнивание" in m -> mapOf("walls_leveling" to (typed ?: 0.0))
                "штукатур" in m || RoomGeometryFormulas.PUTTY in m -> mapOf("walls_plaster" to (typed ?: 0.0))
                // количество в штуках переводится в площадь по наибольшему балконному проёму
                "балкон" in m && typed != null && (unit ?: "").trim().lowercase().startsWith("шт") -> mapOf(
                    "balcony_door_area" to typed * RoomGeometryFormulas.largestBalconyArea(g),
                )
                "балкон" in m && typed != null -> mapOf("balcony_door_area" to typed)
                "балкон" in m && g.balconyCount > 0 -> mapOf(
                    "balcony_door_area" to RoomGeometryFormulas.balconyOpeningArea(g),
                )
                else -> null
            }
        }
    }

    /** Доля количества на одно окно комнаты. */
    private fun windowShare(g: RoomGeometry, quantity: Double) =
        if (g.windowCount > 0) quantity / g.windowCount else 0.0

    /** Доля количества на одну дверь комнаты. */
    private fun doorShare(g: RoomGeometry, quantity: Double) =
        if (g.doorCount > 0) quantity / g.doorCount else 0.0
}
