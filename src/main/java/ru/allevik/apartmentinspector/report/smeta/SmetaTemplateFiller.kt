package ru.allevik.apartmentinspector.report.smeta

import java.io.File
import java.math.BigDecimal
import java.math.MathContext
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import ru.allevik.apartmentinspector.report.XmlSanitizer

/**
 * Заполняет шаблон сметы данными расчёта.
 *
 * Работает напрямую с XML частей xlsx: остальные части книги переписываются
 * без изменений.
 *
 *  1. параметры расчёта — числа в столбце E листа параметров;
 *  2. итоги, значения ячеек позиций и цены (столбец L) — числа на основном листе;
 *  3. индексы — числа в столбце K;
 *  4. название объекта и площадки — текст в ячейках шапки;
 *  5. разделы и позиции перенумеровываются, неиспользованные позиции и разделы
 *     без использованных позиций удаляются вместе со строками.
 */
object SmetaTemplateFiller {

    private const val MAIN_SHEET = "xl/worksheets/sheet1.xml"
    private const val PARAM_SHEET = "xl/worksheets/sheet2.xml"

    // ─── XML ─────────────────────────────────────────────────────────────────

    private val CELL = Regex("<c r=\"([A-Z]{1,3}\\d+)\"([^>]*?)(?:/>|>(.*?)</c>)", RegexOption.DOT_MATCHES_ALL)
    private val TYPE_ATTR = Regex("\\s+t=\"[^\"]*\"")
    private val ROW = Regex("<row r=\"(\\d+)\"[^>]*?(?:/>|>.*?</row>)", RegexOption.DOT_MATCHES_ALL)
    private val FORMULA_BODY = Regex("<f>(.*?)</f>", RegexOption.DOT_MATCHES_ALL)
    // Группы: имя листа с «!» (пусто, если ссылка на свой лист),
    // столбец с возможными «$», номер строки.
    private val FORMULA_REF = Regex(
        "((?:'[^']+'|[A-Za-zА-Яа-я0-9_]+)!)?(\\\$?[A-Z]{1,3}\\\$?)(\\d+)"
    )
    private val CELL_REF_ATTR = Regex("r=\"([A-Z]{1,3})(\\d+)\"")
    private val MERGE = Regex("<mergeCell ref=\"([A-Z]{1,3})(\\d+):([A-Z]{1,3})(\\d+)\"\\s*/>")

    /**
     * @param templateBytes байты шаблона сметы
     * @param model разобранный шаблон
     * @param params параметры расчёта, ключ — ключ параметра
     * @param result результат расчёта
     * @param outputFile куда записать готовую смету
     */
    fun fill(
        templateBytes: ByteArray,
        model: SmetaModel,
        params: Map<String, Double>,
        result: SmetaResult,
        objectName: String,
        siteName: String,
        outputFile: File,
    ) {
        // Все части xlsx читаются в память, чтобы затем записать их заново.
        val entries = LinkedHashMap<String, ByteArray>()
        // Directory entries are skipped; LinkedHashMap keeps the original part order for writing.
        ZipInputStream(templateBytes.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { e ->
                if (!e.isDirectory) entries[e.name] = zip.readBytes()
            }
        }
        val workbook = entries["xl/workbook.xml"]
            ?.let { String(it, Charsets.UTF_8) }
            ?: error("В шаблоне сметы нет workbook.xml")
        check(workbook.contains("name=\"${model.paramSheet}\"")) {
            "В шаблоне сметы нет листа «${model.paramSheet}»"
        }

        // ── лист параметров ──
        val paramValues = model.parameters.associate { p ->
            "E${model.parameterRow(p.key)}" to (params[p.key] ?: 0.0)
        }
        // A parameter missing from params is written as 0.
        entries[PARAM_SHEET] = rewriteCells(
            String(entries.getValue(PARAM_SHEET), Charsets.UTF_8)
        ) { ref, attrs, _ -> paramValues[ref]?.let { numberCell(ref, attrs, it) } }
            .toByteArray(Charsets.UTF_8)

        // ── итоги и цены ──
        val values = HashMap<String, Double>()
        for ((row, cols) in result.cells) for ((col, v) in cols) values["$col$row"] = v
        // Prices are written after the cell values, so for the same L cell the price wins.
        for ((row, price) in result.prices) values["L$row"] = price

        val header = model.header
        header["TOTAL_WITH_VAT"]?.let { values[it] = result.totalWithVat }
        header["BUILD"]?.let { values[it] = result.totals.total }
        header["OT"]?.let { values[it] = result.totals.labor }
        header["OTM"]?.let { values[it] = result.totals.machinists }
        header["LAB_I"]?.let { values[it] = result.totals.laborHours }
        header["MACH_I"]?.let { values[it] = result.totals.machinistHours }

        // Индексы пишутся в столбец K своей строки.
        val indexCells = result.indices.mapKeys { "K${it.key}" }

        val texts = buildMap {
            // A blank name leaves the template text in place.
            header["OBJECT"]?.let { if (objectName.isNotBlank()) put(it, objectName) }
            header["SITE"]?.let { if (siteName.isNotBlank()) put(it, siteName) }
        }

        var sheet = String(entries.getValue(MAIN_SHEET), Charsets.UTF_8)
        sheet = rewriteCells(sheet) { ref, attrs, _ ->
            when {
                // When one cell appears in several maps, the index wins over a value and a value
                // wins over a text.
                ref in indexCells -> numberCell(ref, attrs, indexCells.getValue(ref))
                ref in values -> numberCell(ref, attrs, values.getValue(ref))
                ref in texts -> textCell(ref, attrs, texts.getValue(ref))
                else -> null
            }
        }

        // ── нумерация и удаление неиспользованных строк ──
        val usedNumbers = result.usedPositions.map { it.position.number }.toSet()
        val removedRanges = ArrayList<IntRange>()
        val renumber = HashMap<String, String>()
        // Positions are numbered straight through all sections, not restarted per section.
        var positionNo = 0
        var sectionNo = 0
        for (section in model.sections) {
            val used = section.positions.filter { it.number in usedNumbers }
            if (used.isEmpty()) {
                // в разделе нет использованных позиций — он удаляется целиком
                removedRanges += section.rowRange
                // The positions of a removed section are not added one by one, since the section
                // range already covers them.
                continue
            }
            // Only kept sections advance the counter, so section numbers stay contiguous.
            sectionNo += 1
            renumber["A${section.row}"] = renumberSection(section.title, sectionNo)
            section.footer["title_row"]?.let {
                renumber["C$it"] = section.title.replaceFirst(
                    Regex("^Раздел\\s+\\d+"), "Итого по разделу $sectionNo",
                )
            }
            for (p in section.positions) {
                if (p.number !in usedNumbers) {
                    removedRanges += p.rowRange
                    continue
                }
                positionNo += 1
                renumber["A${p.row}"] = positionNo.toString()
                // вязанные строки повторяют номер позиции: 1.1, 1.2…
                p.separate.forEachIndexed { i, s -> renumber["A${s.row}"] = "$positionNo.${i + 1}" }
            }
        }
        // Renumbering runs after the values pass, so it overrides any value written to the same
        // cell.
        sheet = rewriteCells(sheet) { ref, attrs, _ ->
            val text = renumber[ref] ?: return@rewriteCells null
            // Whole numbers in column A become numeric cells; "1.1" and section titles stay text.
            if (ref.startsWith("A") && text.all { it.isDigit() }) numberCell(ref, attrs, text.toDouble())
            else textCell(ref, attrs, text)
        }
        // Rows are removed last because every key built above uses template row numbers.
        if (removedRanges.isNotEmpty()) sheet = removeRows(sheet, removedRanges)

        entries[MAIN_SHEET] = sheet.toByteArray(Charsets.UTF_8)

        ZipOutputStream(outputFile.outputStream()).use { zip ->
            for ((name, bytes) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }

    private fun renumberSection(title: String, number: Int): String =
        title.replaceFirst(Regex("^Раздел\\s+\\d+"), "Раздел $number")

    // ─── ячейки ──────────────────────────────────────────────────────────────

    /**
     * Перебирает ячейки листа и даёт [transform] шанс заменить каждую
     * (группы: ссылка «E13», атрибуты после r=, прежнее содержимое между тегами).
     * Если [transform] вернул null, ячейка остаётся как была.
     */
    private fun rewriteCells(xml: String, transform: (ref: String, attrs: String, body: String) -> String?): String {
        val sb = StringBuilder(xml.length + 1024)
        var last = 0
        for (m in CELL.findAll(xml)) {
            // A null result skips the match without moving `last`, so the original cell text is
            // copied later unchanged.
            val replacement = transform(m.groupValues[1], m.groupValues[2].trimEnd(), m.groupValues[3])
                ?: continue
            sb.append(xml, last, m.range.first).append(replacement)
            last = m.range.last + 1
        }
        return sb.append(xml, last, xml.length).toString()
    }

    /**
     * The old body, including any `<f>` formula, is replaced by a plain value. The t= attribute is
     * dropped so the cell reads as a number.
     */
    private fun numberCell(ref: String, attrs: String, value: Double): String =
        """<c r="$ref"${TYPE_ATTR.replace(attrs, "")}><v>${formatNumber(value)}</v></c>"""

    /**
     * Inline strings leave sharedStrings.xml untouched.
     */
    private fun textCell(ref: String, attrs: String, text: String): String =
        """<c r="$ref"${TYPE_ATTR.replace(attrs, "")} t="inlineStr">""" +
            """<is><t xml:space="preserve">${XmlSanitizer.escape(text)}</t></is></c>"""

    /** Число — компактно и без экспоненты; NaN и бесконечность пишутся как 0. */
    internal fun formatNumber(value: Double): String {
        if (value.isNaN() || value.isInfinite()) return "0"
        // Whole numbers below 1e15 are written without a fraction: 12.0 → "12".
        if (value == Math.rint(value) && Math.abs(value) < 1e15) return value.toLong().toString()
        // BigDecimal(double) holds the exact binary value. Rounding to 15 significant digits turns
        // 0.1 back into "0.1", and toPlainString never uses an exponent.
        return BigDecimal(value).round(MathContext(15)).stripTrailingZeros().toPlainString()
    }

    // ─── удаление и перенумерация строк ──────────────────────────────────────

    /**
     * Удаляет строки [ranges] со всей разметкой: сами `<row>`, ссылки в
     * `r="XN"`, формулах, `<mergeCell>` и `<dimension>`. Остальное
     * перенумеровывается вверх.
     */
    internal fun removeRows(xml: String, ranges: List<IntRange>): String {
        // Overlapping ranges are merged into one sorted array without duplicates, so the binary
        // searches in isRemoved and shift stay valid.
        val removed = ranges.flatMap { it.toList() }.toSortedSet().toIntArray()
        val sb = StringBuilder(xml.length)
        var last = 0
        for (m in ROW.findAll(xml)) {
            // Text between rows is copied before the removed check, so a skipped row drops only
            // its own `<row>` element.
            sb.append(xml, last, m.range.first)
            last = m.range.last + 1
            val oldNo = m.groupValues[1].toInt()
            if (isRemoved(removed, oldNo)) continue

            var row = m.value.replaceFirst("<row r=\"$oldNo\"", "<row r=\"${shift(removed, oldNo)}\"", false)
            // A9 → A8, G9 → G8…
            row = CELL_REF_ATTR.replace(row) { c ->
                val col = c.groupValues[1]
                "r=\"$col${shift(removed, c.groupValues[2].toInt())}\""
            }
            // Сдвигаются только ссылки без имени листа. Ссылка на удалённую строку, как при
            // удалении строки в Excel: конец диапазона — на строку выше, одиночная — #REF!.
            row = FORMULA_BODY.replace(row) { f ->
                "<f>" + FORMULA_REF.replace(f.groupValues[1]) { t ->
                    val r = t.groupValues[3].toInt()
                    if (t.groupValues[1].isNotEmpty()) t.value
                    else if (!isRemoved(removed, r) || f.groupValues[1].getOrNull(t.range.last + 1) == ':') "${t.groupValues[2]}${shift(removed, r)}"
                    else if (f.groupValues[1].getOrNull(t.range.first - 1) == ':') "${t.groupValues[2]}${shiftEnd(removed, r)}"
                    else "#REF!"
                } + "</f>"
            }
            sb.append(row)
        }
        sb.append(xml, last, xml.length)
        val merged = MERGE.replace(sb.toString()) { mc ->
            val r1 = mc.groupValues[2].toInt()
            val r2 = mc.groupValues[4].toInt()
            // A merge lying wholly in removed rows is dropped. Otherwise both ends are shifted, so
            // a partly removed merge shrinks.
            if ((r1..r2).all { isRemoved(removed, it) }) ""
            else """<mergeCell ref="${mc.groupValues[1]}${shift(removed, r1)}:${mc.groupValues[3]}${shiftEnd(removed, r2)}"/>"""
        }
        // The count attribute is recounted because merges may have been dropped above.
        val mergeCount = Regex("<mergeCell ref=").findAll(merged).count()
        // An empty <mergeCells> is not valid OOXML, so it is dropped when no merge is left.
        val out = if (mergeCount == 0) merged.replace(Regex("<mergeCells[^>]*?(?:/>|>\\s*</mergeCells>)"), "")
            else merged.replace(Regex("<mergeCells count=\"\\d+\""), "<mergeCells count=\"$mergeCount\"")
        // Only a dimension starting at row 1 is matched; its last row is shifted like a range end.
        return out.replace(Regex("<dimension ref=\"([A-Z]{1,3})1:([A-Z]{1,3})(\\d+)\"")) {
            "<dimension ref=\"${it.groupValues[1]}1:${it.groupValues[2]}${shiftEnd(removed, it.groupValues[3].toInt())}\""
        }
    }

    private fun isRemoved(removedSorted: IntArray, row: Int) =
        removedSorted.binarySearch(row) >= 0

    /** Новый номер последней оставшейся строки с номером не больше [row] — для конца диапазона. */
    private fun shiftEnd(removedSorted: IntArray, row: Int): Int =
        shift(removedSorted, row) - if (isRemoved(removedSorted, row)) 1 else 0

    /** Номер строки после удаления [removedSorted] — с поправкой на строки выше. */
    private fun shift(removedSorted: IntArray, row: Int): Int {
        // binarySearch gives the index of a removed row, or (-insertion point - 1) if the row is
        // kept. Either way the result is the count of removed rows below it. Example: removed [3,
        // 4, 7], row 9 → 3 below → 6; row 5 → 2 below → 3.
        val idx = removedSorted.binarySearch(row)
        val removedBefore = if (idx >= 0) idx else -idx - 1
        return row - removedBefore
    }
}
