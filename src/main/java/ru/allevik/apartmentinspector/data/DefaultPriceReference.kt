/*
 * Provides a fixed, prefilled list of repair price norms, each an Entry holding a work method, its
 * unit, a price, a category and a note on where the price came from. The list is built once, when
 * the object is first used. No entry passes its own updatedAt, so all share the default, which is
 * parsed from a date string. Entries run in category order: walls, floor, ceiling, then door and
 * plumbing items.
 */
package ru.allevik.apartmentinspector.data

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Предзаполненный справочник ценовых норм.
 *
 * Источник — прайс perm.korona-remont.ru, сверено на 14.09.2026.
 */
object DefaultPriceReference {

    /** Дата сверки прайса; значение updatedAt по умолчанию. */
    private val VERIFIED_14_09_2026: Long = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .parse("2026-09-14")!!.time

    /**
     * Prefix put into most source strings by interpolation; the baseboard entry names another
     * source and does not use it.
     */
    private const val SOURCE_HOST = "perm.korona-remont.ru"

    /**
     * price is a Double tied to unit, such as "кв.м.", "п.м." or "шт.". updatedAt holds epoch
     * milliseconds, because the default comes from Date.time.
     */
    data class Entry(
        val method: String,
        val unit: String,
        val price: Double,
        val category: String,
        val source: String,
        val updatedAt: Long = VERIFIED_14_09_2026
    )

    /**
     * Read-only list from listOf that keeps declaration order. All 13 method names are distinct,
     * so a lookup by method finds at most one entry, even where two door entries share the price
     * 1890.0.
     */
    val entries = listOf(
        // ── Стены ──────────────────────────────────────────────────────────
        Entry("Смена обоев", "кв.м.", 120.0, "Стены",
            "$SOURCE_HOST — Поклейка обоев на стены (бумажные, виниловые)"),
        Entry("Переустановка плинтуса", "п.м.", 330.0, "Стены",
            "domashniy-masterok.ru — Установка плинтуса (пластик); не найден отдельной строкой у пермского прайса"),
        Entry("Ремонт штукатурки", "кв.м.", 155.0, "Стены",
            "$SOURCE_HOST — Шпатлевание стен под покраску"),
        Entry("Сплошное выравнивание стен", "кв.м.", 220.0, "Стены",
            "$SOURCE_HOST — Выравнивание стен штукатуркой"),
        Entry("Повторная окраска стен с зачисткой отдельных мест", "кв.м.", 120.0, "Стены",
            "$SOURCE_HOST — Покраска стен на 2 раза"),
        Entry("Смена керамической плитки", "кв.м.", 360.0, "Стены",
            "$SOURCE_HOST — Отделка стен кафельной плиткой"),

        // ── Пол ────────────────────────────────────────────────────────────
        Entry("Смена линолеума", "кв.м.", 100.0, "Пол",
            "$SOURCE_HOST — Настил линолеума"),
        Entry("Смена ламината", "кв.м.", 135.0, "Пол",
            "$SOURCE_HOST — Установка ламината"),
        Entry("Смена напольной плитки", "кв.м.", 300.0, "Пол",
            "$SOURCE_HOST — Кладка на пол плитки"),

        // ── Потолок ────────────────────────────────────────────────────────
        Entry("Переустановка натяжного потолка", "кв.м.", 275.0, "Потолок",
            "$SOURCE_HOST — Монтаж натяжных потолков (Франция/Германия/Бельгия)"),

        // ── Дверной проем / сантехника: цены только за монтаж ──────────────
        Entry("Переустановка дверного блока", "шт.", 1890.0, "Дверной проем",
            "$SOURCE_HOST — Монтаж двери"),
        Entry("Смена дверного блока", "шт.", 1890.0, "Дверной проем",
            "$SOURCE_HOST — Монтаж двери (только монтаж, без стоимости самой двери)"),
        Entry("Переустановка ванны", "шт.", 660.0, "Внутренние сантехнические системы",
            "$SOURCE_HOST — Монтаж ванны (без обвязки/слива — уточнить отдельно)")
    )
}
