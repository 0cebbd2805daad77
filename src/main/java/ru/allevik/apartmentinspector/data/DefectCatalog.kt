/*
 * Holds a fixed, in-memory catalog of apartment finishing defects, each card tying a zone and a
 * group to a description, a norm reference and a list of remedy works. The item list is built
 * once, when the object is first accessed. It is built in a fixed order: regular cards zone by
 * zone, then every flood card. forZone filters that list for display. findItem maps a picked or
 * typed description back to one card, by exact text or by a {value} template. suggestedRemedies
 * runs findItem over many descriptions and merges their remedies without repeats. Every lookup
 * compares strings exactly, so a trailing dot or any spelling change selects a different card or
 * none.
 */
package ru.allevik.apartmentinspector.data

object DefectCatalog {
    /**
     * Zone labels are the shown names and also the keys compared with each card's zoneName in
     * forZone, findItem and suggestedRemedies, so callers must pass these exact strings.
     */
    const val ZONE_WALLS = "Стены"
    const val ZONE_FLOOR = "Пол"
    const val ZONE_CEILING = "Потолок"
    const val ZONE_DOOR = "Дверной проем"
    const val ZONE_WINDOW = "Оконный проем"
    const val ZONE_PLUMBING = "Внутренние сантехнические системы"

    /**
     * Six presets in display order; every card in items uses one of these six constants as its
     * zone, and each zone has at least one non-flood card, so each preset yields a non-empty
     * forZone result even with the default flooded = false.
     */
    val zonePresets: List<String> = listOf(
        ZONE_WALLS,
        ZONE_FLOOR,
        ZONE_CEILING,
        ZONE_DOOR,
        ZONE_WINDOW,
        ZONE_PLUMBING
    )

    /**
     * Both constants are spliced into norm strings by templates; for example "$SP71 табл. 7.2:
     * $NOT_ALLOWED" becomes "СП 71.13330.2017 табл. 7.2: не допускается".
     */
    private const val SP71 = "СП 71.13330.2017"
    private const val NOT_ALLOWED = "не допускается"

    /**
     * Order in this list is significant. findItem returns the first card in a zone whose text
     * matches, and some texts repeat across groups of one zone. For example, "Следы коррозии" is
     * under both wallpaper and paint, so without a group the wallpaper card and its remedies win;
     * passing the card's group finds its own card. Flood cards are appended last, after all
     * regular cards.
     */
    val items: List<DefectCatalogItem> = buildList {
        // ───────────────────── СТЕНЫ ─────────────────────
        val wallsPrep = "Подготовительные работы перед финишной отделкой"

        // Arguments follow DefectCatalogItem's order: zone, group, description, normReference, remedies,
        // and flood defaults to false for cards that omit it.
        add(DefectCatalogItem(ZONE_WALLS, wallsPrep,
            description = "Отклонение стен от вертикали",
            normReference = "$SP71 табл. 7.4: не более 3 (2) мм на 1 м, не более 10 мм на высоту помещения",
            remedies = listOf("Сплошное выравнивание стен")))
        // Shares the single remedy of the vertical-deviation card above, so selecting both defects
        // still yields one "Сплошное выравнивание стен" after suggestedRemedies removes
        // duplicates.
        add(DefectCatalogItem(ZONE_WALLS, wallsPrep,
            description = "Отклонение стен от плоскости",
            normReference = "$SP71 табл. 7.4",
            remedies = listOf("Сплошное выравнивание стен")))
        // This card and the next two all map to "Ремонт штукатурки"; any combination of them
        // produces that one work in suggestedRemedies.
        add(DefectCatalogItem(ZONE_WALLS, wallsPrep,
            description = "Отслоение штукатурного и (или) шпатлевочного слоя",
            normReference = "$SP71 табл. 7.2: $NOT_ALLOWED",
            remedies = listOf("Ремонт штукатурки")))
        // The description ends with a dot, and findItem compares whole strings, so input without
        // the dot finds no card.
        add(DefectCatalogItem(ZONE_WALLS, wallsPrep,
            description = "Трещины силовые, осадочные, усадочные, сквозные.",
            normReference = "$SP71 табл. 7.5: $NOT_ALLOWED",
            remedies = listOf("Ремонт штукатурки")))
        add(DefectCatalogItem(ZONE_WALLS, wallsPrep,
            description = "Инфильтрация наружного воздуха через трещины",
            normReference = "СП 50.13330.2012: $NOT_ALLOWED",
            remedies = listOf("Ремонт штукатурки")))

        // The same norm and remedy values are reused for every wallpaper card. Picking any one
        // wallpaper defect therefore suggests all three works: new wallpaper, reinstalled trims
        // and reinstalled skirting.
        val wallpaperRemedies = listOf("Смена обоев", "Переустановка наличников", "Переустановка плинтуса")
        val wallpaperNorm = "$SP71 п. 7.6.15: $NOT_ALLOWED"
        // Each text below becomes its own card with the wallpaper group, norm and remedies.
        // Several texts also occur in the paint and tile groups, where findItem without a group
        // resolves them to the wallpaper card.
        addAll(walls(
            "Дефекты на обоях", wallpaperNorm, wallpaperRemedies,
            "Доклейки обоев.",
            "Замятия обоев.",
            "Воздушные пузыри под обоями.",
            "Твердые включения под обоями.",
            "Порывы обоев.",
            "Зазоры в стыках обоев.",
            "Нахлест обоев в стыках.",
            "Пропуски оклейки обоев.",
            "Просвечивание нижележащих слоев",
            "Отличия по цвету покрытия.",
            "Отслоение обоев.",
            "Следы коррозии"
        ))

        // Paint cards carry one remedy. "Просвечивание нижележащих слоев." here ends with a dot
        // while the wallpaper text does not, so exact matching separates those two even without a
        // group.
        val paintRemedies = listOf("Повторная окраска стен с зачисткой отдельных мест")
        val paintNorm = "$SP71 табл. 7.7: $NOT_ALLOWED"
        // "Следы коррозии" and "Отличия по цвету покрытия." repeat the wallpaper texts exactly.
        // findItem and suggestedRemedies reach these paint cards only when given the paint group.
        addAll(walls(
            "Дефекты на малярном слое", paintNorm, paintRemedies,
            "Полосы, следы инструмента.",
            "Отслоения краски.",
            "Наплывы краски. Сгустки, брызги краски.",
            "Инородные включения.",
            "Заметные исправления.",
            "Просвечивание нижележащих слоев.",
            "Отличия по цвету покрытия.",
            "Меление поверхности.",
            "Глубокие раковины, царапины.",
            "Искривление линии окраски.",
            "Следы коррозии"
        ))

        // The "+" used below returns a new list, as Kotlin's List.plus does, so only the two
        // deviation cards gain the wall-levelling work and wallTileRemedies stays one item for the
        // rest.
        val wallTileRemedies = listOf("Смена керамической плитки")
        // Wall-tile cards are added one by one rather than through walls because their norm
        // strings and, for two cards, their remedies differ per card.
        val wallTileGroup = "Дефекты на плитке"
        add(DefectCatalogItem(ZONE_WALLS, wallTileGroup,
            "Пропуски клея под плиткой. Отслоение плитки. Недостаточная адгезия плитки к основанию.",
            "$SP71 п. 7.4.6: $NOT_ALLOWED", wallTileRemedies))
        add(DefectCatalogItem(ZONE_WALLS, wallTileGroup,
            "Смещение швов. Отклонение ширины швов более 0,5 мм.",
            "$SP71 табл. 7.6: не более ±0,5 мм", wallTileRemedies))
        add(DefectCatalogItem(ZONE_WALLS, wallTileGroup,
            "Отклонение расположения швов от вертикали и горизонтали более 1,5мм/м.",
            "$SP71 табл. 7.6: не более 1,5 мм на 1 м", wallTileRemedies))
        add(DefectCatalogItem(ZONE_WALLS, wallTileGroup,
            "Отклонение стены от вертикали более 4 мм.",
            "$SP71 табл. 7.6: не более 4 мм на этаж", wallTileRemedies + "Сплошное выравнивание стен"))
        add(DefectCatalogItem(ZONE_WALLS, wallTileGroup,
            "Отклонение стены от плоскости более 2 мм.",
            "$SP71 табл. 7.6: не более 2 мм", wallTileRemedies + "Сплошное выравнивание стен"))
        add(DefectCatalogItem(ZONE_WALLS, wallTileGroup,
            "Отличия по цвету покрытия.",
            "$SP71: $NOT_ALLOWED", wallTileRemedies))
        // The same text appears in the floor-tile group. findItem filters by zone before comparing
        // text, so a walls lookup never returns the floor card.
        add(DefectCatalogItem(ZONE_WALLS, wallTileGroup,
            "Трещины, сколы возникшие в период устройства пола до передачи заказчику",
            "$SP71: $NOT_ALLOWED", wallTileRemedies))
        add(DefectCatalogItem(ZONE_WALLS, wallTileGroup,
            "Брак, в виде инородных включений, раковин, вздутий покрытия и т.п.",
            "$SP71: $NOT_ALLOWED", wallTileRemedies))
        // ───────────────────── ПОЛ ─────────────────────
        val floorNorm = "$SP71 табл. 8.15: $NOT_ALLOWED"
        // Floor texts overlap across the linoleum, laminate and tile groups. The trailing dot
        // decides the match: "Отличия по цвету покрытия." selects the floor-tile card, while the
        // text without a dot selects this linoleum card unless a group is passed.
        val linoGroup = "Дефекты по линолеуму"
        // This card and the next both start with "Волны" but are different full strings. findItem
        // needs the entire text, so a shortened input matches neither.
        add(DefectCatalogItem(ZONE_FLOOR, linoGroup,
            "Волны на линолеуме.", floorNorm, listOf("Выравнивание пола до 3 мм.")))
        add(DefectCatalogItem(ZONE_FLOOR, linoGroup,
            "Волны, заломы, выбоины, трещины, вздутия, приподнятые кромки и т.п. деформации.",
            floorNorm, listOf("Смена линолеума")))
        add(DefectCatalogItem(ZONE_FLOOR, linoGroup,
            "Повреждения, сдиры лицевого слоя линолеума от твердых включений по ним.",
            floorNorm, listOf("Смена линолеума", "Очистка поверхности основания пола")))
        add(DefectCatalogItem(ZONE_FLOOR, linoGroup,
            "Твердые включения под линолеумом", "$SP71 п. 8.11.1: $NOT_ALLOWED",
            listOf("Очистка поверхности основания пола", "Перекладка линолеума без замены")))
        add(DefectCatalogItem(ZONE_FLOOR, linoGroup,
            "Зазоры в стыках ковров линолеума", floorNorm, listOf("Смена линолеума")))
        // Same text as the laminate card further down, without a trailing dot. Lookups by this
        // text in the floor zone without a group return this linoleum card.
        add(DefectCatalogItem(ZONE_FLOOR, linoGroup,
            "Отличия по цвету покрытия", "$SP71 табл. 8.15: цвет покрытия должен соответствовать проектному",
            listOf("Смена линолеума")))
        // Worked example: in the floor zone, suggestedRemedies for "Волны на линолеуме." plus this
        // text gives ["Выравнивание пола до 3 мм.", "Выравнивание пола до 3 мм.", "Перекладка
        // линолеума без замены"] before distinct. After distinct it gives ["Выравнивание пола до 3
        // мм.", "Перекладка линолеума без замены"].
        add(DefectCatalogItem(ZONE_FLOOR, linoGroup,
            "Отклонение от плоскости (просвет) более 2 мм/2 м",
            "$SP71 табл. 8.15: не более 2 мм", listOf("Выравнивание пола до 3 мм.", "Перекладка линолеума без замены")))
        add(DefectCatalogItem(ZONE_FLOOR, linoGroup,
            "Зазоры между линолеумом и стеной у плинтусов и/или у дверных проемов.",
            floorNorm, listOf("Перекладка линолеума без замены")))

        val laminateRemedies = listOf("Смена ламината")
        // A standard code used as a prefix; templates append the clause, for example
        // "$laminateNorm п. 4.1: не более 0,2 мм".
        val laminateNorm = "ГОСТ 32304-2013"
        val laminateGroup = "Дефекты по ламинату"
        add(DefectCatalogItem(ZONE_FLOOR, laminateGroup,
            "Зазоры между досками более 0,2 мм.", "$laminateNorm п. 4.1: не более 0,2 мм", laminateRemedies))
        add(DefectCatalogItem(ZONE_FLOOR, laminateGroup,
            "Уступы между планками более 0,15 мм.", "$laminateNorm п. 4.1: не более 0,15 мм", laminateRemedies))
        add(DefectCatalogItem(ZONE_FLOOR, laminateGroup,
            "Царапины, прожоги, пятна и т.п.", "$laminateNorm п. 8.1: $NOT_ALLOWED", laminateRemedies))
        add(DefectCatalogItem(ZONE_FLOOR, laminateGroup,
            "Приподнятые и/или разбухшие кромки.", floorNorm, laminateRemedies))
        // Remedy order here puts reinstalling before levelling, and suggestedRemedies keeps that
        // order unless an earlier selected card has already listed the levelling work.
        add(DefectCatalogItem(ZONE_FLOOR, laminateGroup,
            "Отклонение от плоскости более 2 мм/2 м", "$SP71 табл. 8.15: не более 2 мм",
            listOf("Перекладка ламината без замены", "Выравнивание пола до 3 мм.")))
        add(DefectCatalogItem(ZONE_FLOOR, laminateGroup,
            "Отличия по цвету покрытия", "$SP71 табл. 8.15: цвет покрытия должен соответствовать проектному",
            laminateRemedies))
        add(DefectCatalogItem(ZONE_FLOOR, laminateGroup,
            "Выкрашивание углов и сколы кромок по периметру", "$laminateNorm п. 8.1: $NOT_ALLOWED",
            laminateRemedies))
        // Unlike the other laminate cards, this one does not use laminateRemedies; it suggests
        // only reinstalling the skirting.
        add(DefectCatalogItem(ZONE_FLOOR, laminateGroup,
            "Зазоры между ламинатом и стеной у плинтусов, у дверных проемов.", floorNorm,
            listOf("Переустановка плинтуса")))

        val floorTileRemedies = listOf("Смена напольной плитки")
        val floorTileGroup = "Дефекты по плитке"
        // The norm here is a sound criterion rather than a "не допускается" phrase, matching the
        // tapping check for missing adhesive.
        add(DefectCatalogItem(ZONE_FLOOR, floorTileGroup,
            "Пропуски клея, отслоение плиток.", "$SP71 табл. 8.15: не должно быть изменения характера звучания",
            floorTileRemedies))
        // listOf wraps the extra work and plus builds a new list, so floorTileRemedies keeps one
        // entry for the other tile cards.
        add(DefectCatalogItem(ZONE_FLOOR, floorTileGroup,
            "Отклонение от плоскости более 4 мм/2 м", "$SP71 табл. 8.15: не более 4 мм",
            floorTileRemedies + listOf("Выравнивание пола до 3 мм.")))
        add(DefectCatalogItem(ZONE_FLOOR, floorTileGroup,
            "Отклонение швов от прямой линии, смещение швов", "$SP71 п. 8.9.2", floorTileRemedies))
        add(DefectCatalogItem(ZONE_FLOOR, floorTileGroup,
            "Уступ между плитками более 1 мм.", "$SP71 табл. 8.15: не более 1 мм", floorTileRemedies))
        // With the trailing dot this is the only floor card with this exact text, so it is found
        // without a group.
        add(DefectCatalogItem(ZONE_FLOOR, floorTileGroup, "Отличия по цвету покрытия.",
            "$SP71 табл. 8.15: цвет покрытия должен соответствовать проектному", floorTileRemedies))
        add(DefectCatalogItem(ZONE_FLOOR, floorTileGroup, "Пропуск/вываливание затирки.",
            floorNorm, floorTileRemedies))
        add(DefectCatalogItem(ZONE_FLOOR, floorTileGroup,
            "Трещины, сколы возникшие в период устройства пола до передачи заказчику", floorNorm, floorTileRemedies))
        add(DefectCatalogItem(ZONE_FLOOR, floorTileGroup,
            "Брак, в виде инородных включений, раковин, вздутий покрытия и т.п.", floorNorm, floorTileRemedies))

        // ───────────────────── ПОТОЛОК ─────────────────────
        val ceilPaintRemedies = listOf("Повторная окраска потолка с зачисткой отдельных мест")
        // The ceiling has two regular groups plus "Прочее", and no texts repeat between them, so
        // ceiling lookups do not depend on the group argument.
        val ceilGroup = "Дефекты по штукатурке / покраске"
        add(DefectCatalogItem(ZONE_CEILING, ceilGroup,
            "Отклонение от горизонтали поверхности потолка более 3 мм/м.",
            "$SP71 табл. 7.4: не более 3 мм на 1 м", ceilPaintRemedies))
        add(DefectCatalogItem(ZONE_CEILING, ceilGroup, "Неровности, отклонение от плоскости поверхности потолка, окрашенного по штукатурке",
            "$SP71 табл. 7.4", ceilPaintRemedies))
        add(DefectCatalogItem(ZONE_CEILING, ceilGroup,
            "Полосы, раковины, сгустки, наплывы, трещины, отслоения на малярном слое",
            "$SP71 табл. 7.7: $NOT_ALLOWED", ceilPaintRemedies))
        add(DefectCatalogItem(ZONE_CEILING, ceilGroup, "Искривление линии окраски",
            "$SP71 п. 7.5.6: $NOT_ALLOWED", ceilPaintRemedies))

        // Every stretch-ceiling card shares this list, so any stretch defect suggests both
        // reinstalling the ceiling and reinstalling the light fittings.
        val stretchRemedies = listOf("Переустановка натяжного потолка", "Переустановка светильников")
        val stretchGroup = "Дефекты натяжного потолка"
        add(DefectCatalogItem(ZONE_CEILING, stretchGroup,
            "Провисание натяжного полотна более 10 мм на 1 м. длины диагонали",
            "$SP71 табл. 7.9: не более 10 мм", stretchRemedies))
        add(DefectCatalogItem(ZONE_CEILING, stretchGroup,
            "Отклонение плоскости всего поля отделки по диагонали и горизонтали на 1 м длины более 1 мм, или более 5 мм. на всю поверхность.",
            "$SP71 табл. 7.9: не более 1 мм на 1 м (5 мм на всю поверхность)", stretchRemedies))
        add(DefectCatalogItem(ZONE_CEILING, stretchGroup,
            "Деформация натяжного полотна от закладных деталей.", "$SP71 п. 7.8.2: $NOT_ALLOWED", stretchRemedies))
        add(DefectCatalogItem(ZONE_CEILING, stretchGroup,
            "Поверхность натяжного полотна имеет не однородный цвет.", "$SP71 п. 7.8.2: $NOT_ALLOWED", stretchRemedies))
        add(DefectCatalogItem(ZONE_CEILING, stretchGroup,
            "Имеются неровности, складки, разрывы, трещины.", "$SP71 п. 7.8.2: $NOT_ALLOWED", stretchRemedies))
        add(DefectCatalogItem(ZONE_CEILING, stretchGroup,
            "Имеются щели между стенами и натяжным потолком.", "$SP71 п. 7.8.2: $NOT_ALLOWED", stretchRemedies))

        // The remedy list is empty, so this card can be found by findItem but adds nothing to
        // suggestedRemedies.
        add(DefectCatalogItem(ZONE_CEILING, "Прочее",
            "Высота потолка менее 2,5 м.", "СП 54.13330.2016: не менее 2,5 м", emptyList()))

        // ───────────────────── двери ─────────────────────
        val doorsGroup = "Перечень выявленных дефектов"
        // Only the first door card uses this list. The later cards build their own lists, and
        // suggestedRemedies merges equal strings, so "Переустановка дверного блока" still appears
        // once.
        val doorBlockRemedies = listOf("Переустановка дверного блока")

        add(DefectCatalogItem(ZONE_DOOR, doorsGroup,
            "Отклонение коробки от вертикали более 3 мм/м. из плоскости или в плоскости проема.",
            "ГОСТ 475-2016, ГОСТ 30971-2012 п. 5.2.4", doorBlockRemedies))
        // "Смена дверного блока" and "Переустановка дверного блока" are different strings, so
        // selecting both kinds of door defect yields both works.
        add(DefectCatalogItem(ZONE_DOOR, doorsGroup,
            "Отклонение от прямолинейности дверной коробки более 2 мм.",
            "ГОСТ 475-2016 п. 5.3.4: не более 2 мм", listOf("Смена дверного блока")))
        add(DefectCatalogItem(ZONE_DOOR, doorsGroup,
            "Отклонение от прямолинейности дверного полотна более 2 мм.",
            "ГОСТ 475-2016 п. 5.3.4: не более 2 мм", listOf("Смена дверного блока")))
        add(DefectCatalogItem(ZONE_DOOR, doorsGroup,
            "Зазор в неподвижных соединениях более 0,3 мм.",
            "ГОСТ 475-2016 п. 5.3.7: не более 0,3 мм", listOf("Переустановка дверного блока")))
        add(DefectCatalogItem(ZONE_DOOR, doorsGroup,
            "Дверь открывается/закрывается с усилием, с заеданием",
            "ГОСТ 475-2016 п. 5.4.2: не допускается", listOf("Переустановка дверного блока")))
        add(DefectCatalogItem(ZONE_DOOR, doorsGroup,
            "Дверь не фиксируется в закрытом положении.",
            "ГОСТ 475-2016 п. 5.4.2: не допускается", listOf("Переустановка дверного блока")))
        add(DefectCatalogItem(ZONE_DOOR, doorsGroup,
            "Прижим уплотнительных прокладок в закрытом положении менее 1/5 от высоты прокладки либо отсутствует",
            "ГОСТ 475-2016 п. 7.3.4: не менее 1/5 высоты прокладки", listOf("Переустановка дверного блока")))
        add(DefectCatalogItem(ZONE_DOOR, doorsGroup, "Провисание дверного полотна",
            "ГОСТ 31173-2016 п. 5.2.5: не более 2,0 мм на 1 м ширины", listOf("Переустановка дверного блока")))
        add(DefectCatalogItem(ZONE_DOOR, doorsGroup,
            "Перепад лицевых поверхностей (провес) в соединениях коробок и полотен, установка которых предусмотрена в одной плоскости более 0,7 мм.",
            "ГОСТ 475-2016 п. 5.3.5: не более 0,7 мм", listOf("Переустановка дверного блока")))

        // ───────────────────── окна ─────────────────────
        val windowGroup = "Окна и балкон"
        // Both window and balcony-door cards quote the same norm but suggest different block
        // reinstalls, so suggestedRemedies lists each reinstall that applies.
        add(DefectCatalogItem(ZONE_WINDOW, windowGroup,
            "Отклонение от вертикали оконного балконного блока более 3 мм/м.",
            "ГОСТ 30971-2012 п. 5.2.4: не более 1,5 мм на 1 м, не более 3 мм на высоту изделия",
            listOf("Переустановка оконного блока ПВХ")))
        add(DefectCatalogItem(ZONE_WINDOW, windowGroup,
            "Отклонение от вертикали дверного балконного блока более 3 мм/м.",
            "ГОСТ 30971-2012 п. 5.2.4: не более 1,5 мм на 1 м, не более 3 мм на высоту изделия",
            listOf("Переустановка дверного балконного блока ПВХ")))
        add(DefectCatalogItem(ZONE_WINDOW, windowGroup,
            "Существенное отклонение от прямолинейности профиля более 1,5 мм/м",
            "ГОСТ 30674-99 п. 5.2.8: не более 1 мм на 1 м", listOf("Переустановка оконного блока ПВХ")))
        // The norm gives a minimum overhang rather than a maximum deviation, written as "не менее
        // 50 мм".
        add(DefectCatalogItem(ZONE_WINDOW, windowGroup,
            "Выход подоконной доски от стены менее 50 мм.",
            "ГОСТ 34378-2018: не менее 50 мм", listOf("Смена подоконной доски")))
        add(DefectCatalogItem(ZONE_WINDOW, windowGroup, "Дефекты оконных откосов",
            "ГОСТ 30971-2012: не допускается", listOf("Переустановка оконных откосов")))

        // ───────────────────── инженерия ─────────────────────
        val plumbingGroup = "Внутренние санитарно-технические системы"
        // This is the only non-flood card in the plumbing zone, so forZone for that zone with the
        // default flag returns just this card.
        add(DefectCatalogItem(ZONE_PLUMBING, plumbingGroup,
            "Изменение характерного звука при простукивании из-за отсутствия клея либо отслоения плитки",
            "$SP71: не допускается", listOf("Переустановка ванны")))

        // ───────────────────── универсальные: следы затопления ─────────────────────
        val floodGroup = "Следы залива"

        // Стены
        add(DefectCatalogItem(ZONE_WALLS, floodGroup,
            "Следы протечки на стенах: разводы, пятна, изменение цвета отделки",
            "$SP71 табл. 7.2: не допускается",
            listOf("Сушка помещения после залива", "Смена обоев"), flood = true))
        // Same remedies as the previous flood card in another order. After both are selected,
        // distinct keeps the order of whichever was passed first.
        add(DefectCatalogItem(ZONE_WALLS, floodGroup,
            "Отслоение обоев от основания вследствие намокания",
            "$SP71 табл. 7.6: не допускается",
            listOf("Смена обоев", "Сушка помещения после залива"), flood = true))
        add(DefectCatalogItem(ZONE_WALLS, floodGroup,
            "Вспучивание и отслоение штукатурного и (или) шпатлевочного слоя вследствие намокания",
            "$SP71 табл. 7.2: не допускается",
            listOf("Демонтаж намокшего штукатурного и шпатлевочного слоя", "Ремонт штукатурки", "Сушка помещения после залива"), flood = true))
        // normReference is null here and on several later flood cards, so anything that prints the
        // norm has to handle a missing value.
        add(DefectCatalogItem(ZONE_WALLS, floodGroup,
            "Плесень и грибковые образования на поверхности стен",
            null,
            listOf("Антисептическая (противоплесневая) обработка поверхностей", "Сушка помещения после залива"), flood = true))
        // The {value} placeholder lets a typed reading be matched, for example "…по показаниям
        // влагомера (18%)". That match happens when the card's hasValue flag sends findItem into
        // its template branch.
        add(DefectCatalogItem(ZONE_WALLS, floodGroup,
            "Повышенная влажность конструкций стен по показаниям влагомера ({value})",
            null, listOf("Сушка помещения после залива"), flood = true))
        // Plasterboard drying is added next to general room drying, and both strings survive
        // distinct because they differ.
        add(DefectCatalogItem(ZONE_WALLS, floodGroup,
            "Намокание и деформация гипсокартонной перегородки",
            null, listOf("Вскрытие и сушка гипсокартонной перегородки", "Сушка помещения после залива"), flood = true))

        // Потолок
        add(DefectCatalogItem(ZONE_CEILING, floodGroup,
            "Следы протечки на потолке: разводы, пятна, изменение цвета отделки",
            "$SP71 табл. 7.2: не допускается",
            listOf("Повторная окраска потолка с зачисткой отдельных мест", "Сушка помещения после залива"), flood = true))
        // This is the only ceiling flood card without room drying; it drains the stretch sheet and
        // reinstalls it.
        add(DefectCatalogItem(ZONE_CEILING, floodGroup,
            "Скопление воды в полотне натяжного потолка, провисание полотна",
            null,
            listOf("Слив воды из натяжного потолка", "Переустановка натяжного потолка"), flood = true))
        // The antiseptic remedy text is identical to the walls mould card, so mould on walls and
        // ceiling would merge to one work if both were ever passed in one zone lookup. Zone
        // filtering prevents that, because each call covers one zone.
        add(DefectCatalogItem(ZONE_CEILING, floodGroup,
            "Плесень и грибковые образования на поверхности потолка",
            null,
            listOf("Антисептическая (противоплесневая) обработка поверхностей", "Сушка помещения после залива"), flood = true))

        // Пол
        add(DefectCatalogItem(ZONE_FLOOR, floodGroup,
            "Вспучивание и расхождение замков ламината вследствие намокания",
            floorNorm,
            listOf("Смена ламината", "Сушка помещения после залива"), flood = true))
        // floorNorm is reused from the regular floor cards, so this flood card quotes the same
        // table as ordinary floor defects.
        add(DefectCatalogItem(ZONE_FLOOR, floodGroup,
            "Вздутия и отслоение линолеума от основания вследствие намокания",
            floorNorm,
            listOf("Смена линолеума", "Сушка помещения после залива"), flood = true))
        add(DefectCatalogItem(ZONE_FLOOR, floodGroup,
            "Намокание стяжки и подстилающих слоёв пола",
            null,
            listOf("Вскрытие и сушка стяжки пола", "Сушка помещения после залива"), flood = true))
        // "Вскрытие и сушка стяжки пола" also belongs to the previous card. Selecting both screed
        // and insulation wetting yields three distinct works, not four.
        add(DefectCatalogItem(ZONE_FLOOR, floodGroup,
            "Намокание тепло- и звукоизоляционного слоя пола",
            null,
            listOf("Смена намокшей тепло- и звукоизоляции пола", "Вскрытие и сушка стяжки пола"), flood = true))
        // This is the only floor flood card without room drying; it suggests just reinstalling the
        // skirting.
        add(DefectCatalogItem(ZONE_FLOOR, floodGroup,
            "Деформация и разбухание плинтуса вследствие намокания",
            null,
            listOf("Переустановка плинтуса"), flood = true))

        // Дверной проем
        add(DefectCatalogItem(ZONE_DOOR, floodGroup,
            "Разбухание и деформация дверного полотна и (или) коробки вследствие намокания",
            null,
            listOf("Смена дверного блока", "Сушка помещения после залива"), flood = true))

        // Внутренние санитарно-технические системы
        add(DefectCatalogItem(ZONE_PLUMBING, floodGroup,
            "Намокание электропроводки, электроустановочных изделий и светильников",
            null,
            listOf("Проверка и сушка электропроводки, замена намокших участков", "Переустановка светильников"), flood = true))
    }

    // Поиск карточек по типу поверхности.
    // `flooded = false` (дефолт) исключает дефекты только в сценарии следов залива.
    fun forZone(zoneName: String, flooded: Boolean = false): List<DefectCatalogItem> =
        items
            .filter { it.zoneName == zoneName }
            .filter { flooded || !it.flood }

    // Сопоставляет свободно введённый текст дефекта с карточкой каталога — по точному
    // совпадению описания, а для карточек шаблоном со значением ({value}) — целиком
    // по регулярному выражению.
    // Одинаковый текст в нескольких группах раздела различает [group] выбранной карточки.
    fun findItem(zoneName: String, description: String, group: String? = null): DefectCatalogItem? =
        items.filter { it.zoneName == zoneName && (group == null || it.group == group) }.firstOrNull { item ->
            if (!item.hasValue) return@firstOrNull item.description == description
            // Splits the template at each {value}, escapes every literal piece and joins them with
            // ".*". For example, "влагомера ({value})" becomes the escaped "влагомера (" + ".*" +
            // the escaped ")", so the parentheses match literally. A new Regex is compiled on each
            // call for each template card scanned.
            val pattern = Regex(item.description.split("{value}").joinToString(".*") { Regex.escape(it) })
            // matches needs the whole input to fit, so extra text before or after fails, and by
            // default ".*" does not cross line breaks. A null from findItem makes
            // suggestedRemedies silently skip that description.
            pattern.matches(description)
        }

    // Набор рекомендуемых работ по выбранным в помещении дефектам — без дублей.
    fun suggestedRemedies(zoneName: String, defectDescriptions: List<String>, group: String? = null): List<String> =
        defectDescriptions
            .mapNotNull { findItem(zoneName, it, group) }
            .flatMap { it.remedies }
            .distinct()

    // Короткий конструктор универсальных дефектов стены: общая группа и зона.
    private fun walls(group: String, norm: String, remedies: List<String>, vararg texts: String) =
        texts.map { DefectCatalogItem(ZONE_WALLS, group, it, norm, remedies) }
}
