/*
 * Holds a fixed catalog of defect-remedy methods, each tied to a section name and a unit of
 * measure, and answers lookups against it. The string constants are the method names. The all list
 * pairs each name with its unit, section and optional hint. Entries flagged as flood-only stay
 * hidden unless a caller passes flooded = true. unitOf, forZone and orderedFor all read the same
 * list and match by exact string equality. The alternatives map pairs each replace method with its
 * relay-without-replacement counterpart and back.
 */
package ru.allevik.apartmentinspector.data

/**
 * Методы устранения дефектов. Перечень стены / пол / потолок / проемы /
 * сантехника + отдельные позиции для потопа.
 *
 * Поле [RemedyOption.zoneName] — точное имя секции, к которой относится метод.
 * Поле [RemedyOption.unit] — единица измерения метода.
 */
object RemedyCatalog {

    /**
     * These constants are the only link between the entries in all and the keys and values in
     * alternatives, and unitOf matches them character for character, so the same constant must be
     * used in both places.
     */
    const val WALLPAPER = "Смена обоев"
    const val TRIM = "Переустановка наличников"
    const val PLINTH = "Переустановка плинтуса"
    const val WALL_LEVELING = "Сплошное выравнивание стен"
    const val PLASTER = "Ремонт штукатурки"
    const val WALL_PAINT = "Повторная окраска стен с зачисткой отдельных мест"
    const val WALL_TILE = "Смена керамической плитки"
    const val LINOLEUM = "Смена линолеума"
    const val LINOLEUM_RELAY = "Перекладка линолеума без замены"
    const val FLOOR_CLEANING = "Очистка поверхности основания пола"
    const val FLOOR_LEVELING = "Выравнивание пола до 3 мм."
    const val LAMINATE = "Смена ламината"
    const val LAMINATE_RELAY = "Перекладка ламината без замены"
    const val FLOOR_TILE = "Смена напольной плитки"
    const val STRETCH_CEILING = "Переустановка натяжного потолка"
    const val CEILING_PAINT =
        "Повторная окраска потолка с зачисткой отдельных мест"
    const val LAMPS = "Переустановка светильников"
    const val DOOR_REINSTALL = "Переустановка дверного блока"
    const val DOOR_REPLACE = "Смена дверного блока"
    const val METAL_DOOR =
        "Переустановка входного металлического дверного блока"
    const val WINDOW = "Переустановка оконного блока ПВХ"
    const val BALCONY_DOOR =
        "Переустановка дверного балконного блока ПВХ"
    const val SLOPES = "Переустановка оконных откосов"
    const val SILL = "Смена подоконной доски"
    const val BATH = "Переустановка ванны"
    const val SINK = "Переустановка раковины"
    const val TOILET = "Переустановка унитаза"
    const val MIXER = "Переустановка смесителя"
    const val SOCKETS =
        "Переустановка розеток"
    /**
     * These names appear in all only on entries with flood = true, so forZone and orderedFor leave
     * them out unless flooded is true.
     */
    const val DRYING = "Сушка помещения после залива"
    const val ANTIFUNGAL =
        "Антисептическая (противоплесневая) обработка поверхностей"
    const val WET_PLASTER_REMOVAL =
        "Демонтаж намокшего штукатурного и шпатлевочного слоя"
    const val PARTITION_OPENING =
        "Вскрытие и сушка гипсокартонной перегородки"
    const val SCREED_OPENING = "Вскрытие и сушка стяжки пола"
    const val INSULATION_REPLACE =
        "Смена намокшей тепло- и звукоизоляции пола"
    const val CEILING_DRAIN =
        "Слив воды из натяжного потолка"
    const val WIRING_CHECK =
        "Проверка и сушка электропроводки, замена намокших участков"
    const val DEBRIS_REMOVAL =
        "Вынос и утилизация намокших материалов"

    /**
     * The list order is the display order: forZone and orderedFor both keep it, and unitOf takes
     * the first entry whose method matches. A repeated method name would therefore report only the
     * first entry's unit. Section names are repeated as literal strings, so an entry with a
     * differently spelled name forms a section of its own. The list has 29 regular entries (7
     * walls, 7 floor, 3 ceiling, 3 door, 4 window, 5 plumbing) and 9 flood entries.
     */
    val all: List<RemedyOption> = listOf(
        RemedyOption(WALLPAPER, "кв.м.", zoneName = "Стены"),
        RemedyOption(TRIM, "п.м.", zoneName = "Стены"),
        RemedyOption(PLINTH, "п.м.", zoneName = "Стены"),
        RemedyOption(WALL_LEVELING, "кв.м.", zoneName = "Стены", hint = "объём по акту"),
        RemedyOption(PLASTER, "кв.м.", zoneName = "Стены", hint = "объём по акту"),
        RemedyOption(WALL_PAINT, "кв.м.", zoneName = "Стены"),
        RemedyOption(WALL_TILE, "кв.м.", zoneName = "Стены"),

        RemedyOption(LINOLEUM, "кв.м.", zoneName = "Пол", hint = "с новым линолеумом"),
        RemedyOption(LINOLEUM_RELAY, "кв.м.", zoneName = "Пол", hint = "линолеум не меняется"),
        RemedyOption(FLOOR_CLEANING, "кв.м.", zoneName = "Пол"),
        RemedyOption(FLOOR_LEVELING, "кв.м.", zoneName = "Пол", hint = "объём по акту"),
        RemedyOption(LAMINATE, "кв.м.", zoneName = "Пол", hint = "с новым ламинатом"),
        RemedyOption(LAMINATE_RELAY, "кв.м.", zoneName = "Пол", hint = "ламинат не меняется"),
        RemedyOption(FLOOR_TILE, "кв.м.", zoneName = "Пол"),

        RemedyOption(STRETCH_CEILING, "кв.м.", zoneName = "Потолок"),
        RemedyOption(CEILING_PAINT, "кв.м.", zoneName = "Потолок"),
        RemedyOption(LAMPS, "шт.", zoneName = "Потолок"),

        RemedyOption(DOOR_REINSTALL, "шт.", zoneName = "Дверной проем"),
        RemedyOption(DOOR_REPLACE, "шт.", zoneName = "Дверной проем"),
        RemedyOption(METAL_DOOR, "шт.", zoneName = "Дверной проем"),

        RemedyOption(WINDOW, "шт.", zoneName = "Оконный проем"),
        RemedyOption(BALCONY_DOOR, "шт.", zoneName = "Оконный проем"),
        RemedyOption(SLOPES, "кв.м.", zoneName = "Оконный проем"),
        RemedyOption(SILL, "шт.", zoneName = "Оконный проем"),

        RemedyOption(BATH, "шт.", zoneName = "Внутренние сантехнические системы"),
        RemedyOption(SINK, "шт.", zoneName = "Внутренние сантехнические системы"),
        RemedyOption(TOILET, "шт.", zoneName = "Внутренние сантехнические системы"),
        RemedyOption(MIXER, "шт.", zoneName = "Внутренние сантехнические системы"),
        RemedyOption(SOCKETS, "шт.", zoneName = "Внутренние сантехнические системы"),

        // ---- Способ устранения ПОТОПОВ (показывается только при flooded) ----
        RemedyOption(DRYING, "кв.м.", zoneName = "Стены",
            hint = "площадь помещения, по акту", flood = true),
        RemedyOption(ANTIFUNGAL, "кв.м.", zoneName = "Стены",
            hint = "площадь обработки", flood = true),
        RemedyOption(WET_PLASTER_REMOVAL, "кв.м.", zoneName = "Стены",
            hint = "объём по акту", flood = true),
        RemedyOption(PARTITION_OPENING, "кв.м.", zoneName = "Стены",
            hint = "объём по акту", flood = true),
        RemedyOption(SCREED_OPENING, "кв.м.", zoneName = "Пол",
            hint = "площадь вскрытия", flood = true),
        RemedyOption(INSULATION_REPLACE, "кв.м.", zoneName = "Пол",
            flood = true),
        RemedyOption(CEILING_DRAIN, "шт.", zoneName = "Потолок",
            hint = "по числу полотен", flood = true),
        RemedyOption(WIRING_CHECK, "шт.",
            zoneName = "Внутренние сантехнические системы",
            hint = "по числу точек", flood = true),
        RemedyOption(DEBRIS_REMOVAL, "куб.м.", zoneName = "Пол",
            hint = "объём по акту", flood = true)
    )

    /**
     * Взаимные замены: смена ↔ перекладка без замены.
     */
    val alternatives: Map<String, String> = mapOf(
        LINOLEUM to LINOLEUM_RELAY,
        LINOLEUM_RELAY to LINOLEUM,
        LAMINATE to LAMINATE_RELAY,
        LAMINATE_RELAY to LAMINATE
    )

    /**
     * Scans all in order. For example, unitOf(SLOPES) gives "кв.м.". A name not in the list falls
     * back to an empty string, so callers never receive null.
     */
    fun unitOf(method: String): String =
        all.firstOrNull { it.method == method }?.unit ?: ""

    /** Подмножество методов, относящихся к указанной секции. */
    fun forZone(zoneName: String, flooded: Boolean = false): List<RemedyOption> =
        all.filter { it.zoneName == zoneName && (flooded || !it.flood) }

    /** Полный список методов с приоритетом показа методов этой [zoneName]. */
    fun orderedFor(zoneName: String, flooded: Boolean = false): List<RemedyOption> {
        // With flooded = false this drops the 9 flood entries and leaves 29. With true it keeps
        // all 38.
        val visible = all.filter { flooded || !it.flood }
        // filter keeps the original order, so entries within the chosen section stay in catalog
        // order.
        val match = visible.filter { it.zoneName == zoneName }
        // This is the exact complement of the previous condition, so every visible entry lands in
        // one group and only one. If zoneName matches no section, match is empty and the result is
        // simply visible in catalog order.
        val other = visible.filter { it.zoneName != zoneName }
        // Example: orderedFor("Потолок") returns STRETCH_CEILING, CEILING_PAINT and LAMPS first,
        // then the other 26 entries. With flooded = true, CEILING_DRAIN joins the first group (4
        // entries) ahead of the other 34.
        return match + other
    }
}
