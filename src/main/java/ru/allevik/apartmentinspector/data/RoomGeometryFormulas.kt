/*
 * Turns a room's plan data (perimeter, height, floor area, per-opening areas and item counts) into
 * quantities for estimate lines. sourceFor reads a line's method text and zone name and picks a
 * Source category. derivedQuantity then sends that category to one of the geometry helpers and
 * rounds the result. Openings are stored only as areas, so doorSize and windowSize rebuild their
 * dimensions: doors assume the standard height, and windows keep the standard 1.5 × 1.4
 * proportions. The preset lists hold catalogue sizes in millimetres and give display titles.
 */
package ru.allevik.apartmentinspector.data

import kotlin.math.sqrt

/**
 * Единый источник облегчённых формул расчёта объёмов.
 */
object RoomGeometryFormulas {
    const val DOOR_WIDTH = 0.77
    const val DOOR_HEIGHT = 2.07
    const val DOOR_FRAME_MARGIN = 0.07
    val DOOR_PRESETS = listOf(
        OpeningPreset(670, 2070, "санузел"),
        OpeningPreset(770, 2070),
        OpeningPreset(870, 2070),
        OpeningPreset(970, 2070),
        OpeningPreset(1270, 2070, "двупольный"),
        OpeningPreset(1000, 2100, "входная"),
    )
    const val DOOR_BLOCK_AREA = 1.59   // 0,77 × 2,07
    const val LEGACY_DOOR_BLOCK_AREA = 1.64
    const val DOOR_LEAF_AREA = 1.4      // облегчённая площадь полотна
    const val METAL_DOOR_AREA = 2.1
    val WINDOW_PRESETS = listOf(
        OpeningPreset(1500, 1400),
        OpeningPreset(1300, 1400, "узкое"),
        OpeningPreset(2100, 1400, "широкое"),
    )
    val BALCONY_PRESETS = listOf(
        OpeningPreset(700, 2100, "дверь"),
        OpeningPreset(800, 2100, "дверь"),
        OpeningPreset(900, 2100, "дверь"),
        OpeningPreset(700, 2100, "блок с окном", 1200, 1400),
        OpeningPreset(800, 2100, "блок с окном", 1500, 1400),
    )
    const val WINDOW_WIDTH = 1.5
    const val WINDOW_HEIGHT = 1.4
    const val WINDOW_AREA = WINDOW_WIDTH * WINDOW_HEIGHT
    const val TRIM_PER_DOOR = 5.0
    const val PLINTH_GAP_PER_DOOR = 1.0
    const val SILL_DEPTH = 0.2
    const val SLOPE_DEPTH = 0.2

    /**
     * A catalogue opening in millimetres; the optional window part describes a balcony
     * door-and-window block, and its area is added to the door's.
     */
    data class OpeningPreset(
        val widthMm: Int,
        val heightMm: Int,
        val note: String? = null,
        val windowWidthMm: Int? = null,
        val windowHeightMm: Int? = null,
    ) {
        val widthM: Double get() = widthMm / 1000.0
        val heightM: Double get() = heightMm / 1000.0
        /**
         * For 700 × 2100 with a 1200 × 1400 window, this gives 1.47 + 1.68 = 3.15 m², rounded to
         * two decimals.
         */
        val area: Double get() = round2(
            widthM * heightM +
                (windowWidthMm ?: 0) / 1000.0 * ((windowHeightMm ?: 0) / 1000.0)
        )
        val title: String
            get() = buildString {
                append("$widthMm × $heightMm")
                // The window part is shown only when both of its dimensions are set, which matches
                // how area treats a missing one as zero.
                if (windowWidthMm != null && windowHeightMm != null) {
                    append(" + $windowWidthMm × $windowHeightMm")
                }
                // For example, 1500 × 1400 gives "1500 × 1400 мм — 2,1 м²".
                append(" мм — ${formatMeters(area)} м²")
                note?.let { append(" ($it)") }
            }
    }

    /**
     * Rounds to two decimals, drops the fraction for whole values and uses a decimal comma, so 3.0
     * becomes "3" and 2.1 becomes "2,1".
     */
    fun formatMeters(value: Double): String {
        val rounded = round2(value)
        val text = if (rounded == rounded.toLong().toDouble()) {
            rounded.toLong().toString()
        } else {
            rounded.toString()
        }
        return text.replace('.', ',')
    }

    fun windowSize(area: Double): Pair<Double, Double> {
        // Scaling both sides by the square root of the area ratio keeps the standard proportions:
        // 2.1 m² gives 1.5 × 1.4, and 8.4 m² gives 3.0 × 2.8; a negative area gives 0 × 0.
        val scale = sqrt(area.coerceAtLeast(0.0) / WINDOW_AREA)
        return WINDOW_WIDTH * scale to WINDOW_HEIGHT * scale
    }

    fun doorOpeningArea(g: RoomGeometry) = g.doorAreas.sum()

    fun largestDoorArea(g: RoomGeometry) = g.doorAreas.maxOrNull() ?: 0.0

    fun largestWindowArea(g: RoomGeometry) = g.windowAreas.maxOrNull() ?: 0.0

    /**
     * When there are no balcony openings, this falls back to the largest window; it is 0.0 only if
     * both lists are empty.
     */
    fun largestBalconyArea(g: RoomGeometry) = g.balconyAreas.maxOrNull() ?: largestWindowArea(g)

    fun windowOpeningArea(g: RoomGeometry) = g.windowAreas.sum()

    fun balconyOpeningArea(g: RoomGeometry) = g.balconyAreas.sum()

    /**
     * Each door area becomes a width at the standard height, then the frame margin is taken off
     * both sides: 1.59 m² gives a width of about 0.768, so 2.00 × 0.698 ≈ 1.40.
     */
    fun doorLeafArea(g: RoomGeometry) = g.doorAreas.sumOf { area ->
        val (width, height) = doorSize(area)
        ((height - DOOR_FRAME_MARGIN) * (width - DOOR_FRAME_MARGIN)).coerceAtLeast(0.0)
    }

    // App doors are stored as area on the plan. The smeta uses the standard door
    // height as a light simplification and derives the blank frame/leaf width.
    fun doorSize(area: Double): Pair<Double, Double> {
        val width = area.coerceAtLeast(0.0) / DOOR_HEIGHT
        return width to DOOR_HEIGHT
    }

    fun wallArea(g: RoomGeometry): Double? {
        val p = g.room.perimeter ?: return null
        val h = g.room.height ?: return null
        // Returns null unless both perimeter and height are known. For P = 14 and h = 2.7, one
        // 1.59 door and one 2.1 window give 37.8 − 3.69 = 34.11; the result is clamped at zero.
        return (p * h - doorOpeningArea(g) - windowOpeningArea(g) - balconyOpeningArea(g))
            .coerceAtLeast(0.0)
    }

    fun plinthLength(g: RoomGeometry): Double? {
        val p = g.room.perimeter ?: return null
        // One metre is deducted per door and per balcony opening, so P = 14 with one of each gives
        // 12.
        return (p - (g.doorCount + g.balconyCount) * PLINTH_GAP_PER_DOOR).coerceAtLeast(0.0)
    }
    fun trimLength(g: RoomGeometry) = g.doorCount * TRIM_PER_DOOR
    /**
     * Each sill is as wide as its derived window width, so a 2.1 m² window adds 1.5 m of sill, or
     * 0.3 m² at the 0.2 depth.
     */
    fun sillLength(g: RoomGeometry) = g.windowAreas.sumOf { area -> windowSize(area).first }
    fun sillArea(g: RoomGeometry) = sillLength(g) * SILL_DEPTH

    /** Откосы — только 3 грани (без подоконника): (2·H + W) × глубина каждого окна. */
    fun slopesArea(g: RoomGeometry) = g.windowAreas.sumOf { area ->
        val (width, height) = windowSize(area)
        (2 * height + width) * SLOPE_DEPTH
    }
    // Периметр квадратной комнаты P (площадь = (P/4)²) — отсюда максимум по площади.
    fun maxAreaForPerimeter(perimeter: Double) = perimeter * perimeter / 16

    /** Какое количество по формуле должен выдавать материал с данной единицей. null — ручной ввод. */
    enum class Source {
        WALL_AREA, FLOOR_AREA, PLINTH, TRIM,
        DOORS, WINDOWS, SILLS, SLOPES,
        BATHS, SINKS, TOILETS, MIXERS, LAMPS, SOCKETS
    }

    /** Шпатлёвка и шпаклёвка, через «е» или «ё». */
    internal val PUTTY = Regex("шпа[тк]л[её]в")

    /**
     * The branches are tested in order and the first match wins. Floor, ceiling and tile keywords
     * are checked before the manual-entry exclusions. The sill keyword comes before the window
     * keyword because it contains it. The method text is lower-cased, but the zone is compared
     * case-sensitively after trimming.
     */
    fun sourceFor(method: String, zoneName: String = ""): Source? {
        val m = method.trim().lowercase()
        val zone = zoneName.trim()
        return when {
            "обо" in m -> Source.WALL_AREA
            "плинтус" in m -> Source.PLINTH
            "наличник" in m -> Source.TRIM
            "напольн" in m -> Source.FLOOR_AREA
            "плитк" in m -> if (zone == "Пол") Source.FLOOR_AREA else Source.WALL_AREA
            "окраск" in m -> if (zone == "Потолок" || zone == "Пол" || "потол" in m) Source.FLOOR_AREA else Source.WALL_AREA
            // Штукатурка, шпаклёвка (шпатлёвка) и выравнивание — ручной ввод.
            "штукатур" in m || PUTTY in m || "выравнивание" in m -> null
            "линолеум" in m || "ламинат" in m || "пола" in m || "потол" in m -> Source.FLOOR_AREA
            // Балконные, металлические и входные двери — ручной ввод.
            "балкон" in m || "металл" in m || "входн" in m -> null
            "откос" in m -> Source.SLOPES
            "подоконн" in m -> Source.SILLS
            "оконн" in m -> Source.WINDOWS
            "дверн" in m -> Source.DOORS
            "ванн" in m -> Source.BATHS
            "раковин" in m -> Source.SINKS
            "унитаз" in m -> Source.TOILETS
            "смесител" in m -> Source.MIXERS
            "светильник" in m -> Source.LAMPS
            "розет" in m -> Source.SOCKETS
            else -> null
        }
    }

    /**
     * Формульное количество для элемента сметы; null, если формула не знает
     * ни единицу измерения, ни имя материала или данных на плане не хватает.
     */
    fun derivedQuantity(method: String, zoneName: String, g: RoomGeometry): Double? {
        val room = g.room
        // Branches that fall through are rounded and return null when the result is zero or less.
        // The trim, door, window/sill and slope branches return directly, so they can yield 0.0,
        // which effectiveQuantity then prefers over the stored quantity.
        return when (sourceFor(method, zoneName)) {
            Source.WALL_AREA -> wallArea(g)
            Source.FLOOR_AREA -> room.area
            Source.PLINTH -> plinthLength(g)
            Source.TRIM -> return round2(trimLength(g))
            Source.DOORS -> return g.doorCount.toDouble()
            Source.WINDOWS, Source.SILLS -> return g.windowCount.toDouble()
            Source.SLOPES -> return round2(slopesArea(g))
            Source.BATHS -> room.bathCount?.toDouble()
            Source.SINKS -> room.sinkCount?.toDouble()
            Source.TOILETS -> room.toiletCount?.toDouble()
            Source.MIXERS -> room.mixerCount?.toDouble()
            Source.LAMPS -> room.lampCount?.toDouble()
            Source.SOCKETS -> room.socketCount?.toDouble()
            null -> null
        }?.let(::round2)?.takeIf { it > 0.0 }
    }

    /** Итоговое количество строки: формула важнее сохранённого значения. */
    fun effectiveQuantity(method: String, quantity: Double?, zoneName: String, g: RoomGeometry) =
        derivedQuantity(method, zoneName, g) ?: quantity

    /**
     * Rounds half up at two decimals: 1.5939 becomes 159.39, then 159, then 1.59.
     */
    internal fun round2(value: Double): Double = Math.round(100 * value) / 100.0
}
