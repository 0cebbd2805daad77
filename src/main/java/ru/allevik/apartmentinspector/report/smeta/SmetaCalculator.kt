/*
 * Builds an estimate from a SmetaModel in one pass. Each position's quantity comes from params;
 * its resources and separate rows are priced and rounded, and these give the position's direct
 * cost, payroll, overhead, profit and total. Position figures are summed into section totals,
 * which are rounded and written to footer rows. The rounded section totals are then summed into
 * grand totals, rounded again and written with VAT. Every written value goes into a sparse cells
 * map keyed by template row and column letter, which is returned with the computed prices and
 * overridden indices.
 */
package ru.allevik.apartmentinspector.report.smeta

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Расчёт сметы по строкам шаблона: стоимость позиций, итоги разделов,
 * общий итог и НДС с округлением как в Excel.
 * Чистый Kotlin без Android-зависимостей.
 */
object SmetaCalculator {

    /**
     * Fifteen significant digits with HALF_UP; round applies this before fixing the scale so
     * binary noise in a double does not change the final digit.
     */
    private val EXCEL_PRECISION = MathContext(15, RoundingMode.HALF_UP)

    /**
     * A params key that is missing gives quantity 0; indexOverrides is keyed by resource code and
     * replaces the template index only for rows that have a base price.
     */
    fun calculate(
        model: SmetaModel,
        params: Map<String, Double>,
        indexOverrides: Map<String, Double> = emptyMap()
    ): SmetaResult {
        // Row number to column letter to value; a later put to the same cell overwrites an earlier
        // one.
        val cells = HashMap<Int, MutableMap<String, Double>>()
        // Holds only prices derived from base price times index, keyed by row; ready template
        // prices are not recorded here.
        val prices = HashMap<Int, Double>()
        val indices = HashMap<Int, Double>()

        fun put(row: Int, col: String, value: Double) {
            cells.getOrPut(row) { HashMap() }[col] = value
        }

        fun roundI(x: Double) = round(x, model.iDigits)
        fun roundN(x: Double) = round(x, model.nDigits)

        // Цена из базовой цены и индекса (с учётом переопределённого индекса) либо готовая цена шаблона
        fun priceOf(row: Int, code: String?, base: Double?, templateIndex: Double?, templatePrice: Double?): Double {
            val override = code?.let { indexOverrides[it] }
            val price: Double
            if (base != null && templateIndex != null) {
                val index = override ?: templateIndex
                // A row's index is recorded only when an override exists and differs from the
                // template index.
                if (override != null && override != templateIndex) indices[row] = override
                // Example: base 100.0 with index 7.5 gives 750.0, rounded to nDigits.
                price = roundN(base * index)
                prices[row] = price
            } else {
                // Without a base price and index, the ready template price is used, or 0.0 if
                // there is none, so the row adds nothing.
                price = templatePrice ?: 0.0
            }
            return price
        }

        val sectionResults = model.sections.map { section ->
            var totals = SmetaTotals()
            val positionResults = section.positions.map { position ->
                val qty = params[position.paramKey] ?: 0.0
                // Example: qty 12.5 with paramFactor 0.01 gives g = 0.125.
                val g = qty * position.paramFactor
                put(position.row, "G", g)
                put(position.row, "I", roundI(g * position.h))

                // A material position is priced directly as rounded h·g times its price. Its whole
                // cost counts toward direct, materials and total, and it gets no payroll, overhead
                // or profit.
                if (position.material) {
                    val i = roundI(position.h * g)
                    val n = roundN(
                        i * priceOf(position.row, position.code, position.basePrice, position.index, position.price)
                    )
                    put(position.row, "N", n)
                    // getValue throws if the position's rows map has no TOTAL key; the same holds
                    // for DIRECT, FOT, NR and SP below.
                    put(position.rows.getValue("TOTAL"), "N", n)
                    // L is the cost per unit of g, or 0 when g is 0, which avoids a division by
                    // zero.
                    put(position.rows.getValue("TOTAL"), "L", if (g != 0.0) n / g else 0.0)
                    totals = totals.copy(direct = totals.direct + n, materials = totals.materials + n, total = totals.total + n)
                    return@map SmetaPositionResult(position, section, g, n)
                }

                // Money sums per resource kind, plus hour sums (I) for labor and machinists.
                var sOt = 0.0; var sOtI = 0.0; var sEm = 0.0
                var sOtm = 0.0; var sOtmI = 0.0; var sM = 0.0

                for (resource in position.resources) {
                    // Example: resource g 2, position g 0.125 and h 1 give I = 0.25.
                    val i = roundI(resource.g * g * resource.h)
                    put(resource.row, "I", i)
                    if (resource.kind == ResourceKind.UNPRICED) continue
                    val n = roundN(i * priceOf(resource.row, resource.code, resource.basePrice, resource.index, resource.price))
                    put(resource.row, "N", n)
                    when (resource.kind) {
                        ResourceKind.LABOR -> { sOt += n; sOtI += i }
                        ResourceKind.MACHINE -> sEm += n
                        ResourceKind.MACHINIST -> { sOtm += n; sOtmI += i }
                        ResourceKind.MATERIAL -> sM += n
                        else -> {}
                    }
                }

                // The sums of already rounded amounts are rounded again to remove floating-point
                // drift; the hour sums are rounded only when written.
                sOt = roundN(sOt); sEm = roundN(sEm); sOtm = roundN(sOtm); sM = roundN(sM)
                // A marker row is filled only if the position has a resource of that kind, so
                // kinds that are absent leave the row empty instead of writing 0.
                val used = position.resources.map { it.kind }.toSet()
                position.markers["OT"]?.let { row ->
                    if (ResourceKind.LABOR in used) {
                        put(row, "I", roundI(sOtI)); put(row, "N", sOt)
                    }
                }
                position.markers["EM"]?.let { row -> if (ResourceKind.MACHINE in used) put(row, "N", sEm) }
                position.markers["OTM"]?.let { row ->
                    if (ResourceKind.MACHINIST in used) {
                        put(row, "I", roundI(sOtmI)); put(row, "N", sOtm)
                    }
                }
                position.markers["M"]?.let { row -> if (ResourceKind.MATERIAL in used) put(row, "N", sM) }

                // Direct cost covers only the four resource kinds; separate rows are added later,
                // to the position total and to the section's direct and materials.
                val direct = roundN(sOt + sEm + sOtm + sM)
                put(position.rows.getValue("DIRECT"), "N", direct)

                var separateTotal = 0.0
                for (row in position.separate) {
                    val separateI = row.paramKey?.let { (params[it] ?: 0.0) * row.paramFactor }
                        ?: ((row.g ?: 0.0) * g)
                    val rowI = roundI(separateI)
                    val n = roundN(rowI * priceOf(row.row, row.code, row.basePrice, row.index, row.price))
                    put(row.row, "I", rowI); put(row.row, "N", n)
                    separateTotal += n
                }

                // Payroll is labor plus machinist wages, and overhead and profit are percentages
                // of it. Example: FOT 1000 with nrPercent 105 gives NR 1050.
                val fot = roundN(sOt + sOtm)
                val nr = roundN(position.nrPercent * fot / 100.0)
                val sp = roundN(position.spPercent * fot / 100.0)
                val total = roundN(direct + separateTotal + nr + sp)
                put(position.rows.getValue("FOT"), "N", fot)
                put(position.rows.getValue("NR"), "N", nr)
                put(position.rows.getValue("SP"), "N", sp)
                put(position.rows.getValue("TOTAL"), "N", total)
                put(position.rows.getValue("TOTAL"), "L", if (g != 0.0) total / g else 0.0)

                // Section totals sum the rounded figures of each position; separate rows count in
                // both direct and materials.
                totals = totals.copy(
                    direct = totals.direct + direct + separateTotal,
                    labor = totals.labor + sOt,
                    machines = totals.machines + sEm,
                    machinists = totals.machinists + sOtm,
                    materials = totals.materials + sM + separateTotal,
                    fot = totals.fot + fot,
                    overhead = totals.overhead + nr,
                    profit = totals.profit + sp,
                    total = totals.total + total,
                    laborHours = totals.laborHours + sOtI,
                    machinistHours = totals.machinistHours + sOtmI
                )
                SmetaPositionResult(position, section, g, total)
            }

            // Section totals are rounded once after all positions are summed; footer keys that are
            // missing are skipped.
            val sectionTotals = roundTotals(totals, model)
            writeTotals(section.footer, sectionTotals) { row, col, value -> put(row, col, value) }
            SmetaSectionResult(section, sectionTotals, positionResults)
        }

        // Grand totals add up the rounded section totals and then round the result again.
        val grandTotals = sectionResults.fold(SmetaTotals()) { acc, result ->
            SmetaTotals(
                direct = acc.direct + result.totals.direct,
                labor = acc.labor + result.totals.labor,
                machines = acc.machines + result.totals.machines,
                machinists = acc.machinists + result.totals.machinists,
                materials = acc.materials + result.totals.materials,
                fot = acc.fot + result.totals.fot,
                overhead = acc.overhead + result.totals.overhead,
                profit = acc.profit + result.totals.profit,
                total = acc.total + result.totals.total,
                laborHours = acc.laborHours + result.totals.laborHours,
                machinistHours = acc.machinistHours + result.totals.machinistHours
            )
        }.let { roundTotals(it, model) }

        val grand = model.grand
        // Several keys receive the same total (ALL, BUILD, TOTAL) or repeat a figure under a "2"
        // key; keys missing from grand are skipped.
        listOf(
            "ALL" to grandTotals.total,
            "BUILD" to grandTotals.total,
            "DIRECT" to grandTotals.direct,
            "OT" to grandTotals.labor,
            "EM" to grandTotals.machines,
            "OTM" to grandTotals.machinists,
            "M" to grandTotals.materials,
            "FOT" to grandTotals.fot,
            "NR" to grandTotals.overhead,
            "SP" to grandTotals.profit,
            "TOTAL" to grandTotals.total,
            "DIRECT2" to grandTotals.direct,
            "OT2" to grandTotals.labor,
            "EM2" to grandTotals.machines,
            "OTM2" to grandTotals.machinists,
            "M2" to grandTotals.materials,
            "FOT2" to grandTotals.fot,
            "NR2" to grandTotals.overhead,
            "SP2" to grandTotals.profit
        ).forEach { (key, value) -> grand[key]?.let { put(it, "N", value) } }
        grand["LAB_I"]?.let { put(it, "I", grandTotals.laborHours) }
        grand["MACH_I"]?.let { put(it, "I", grandTotals.machinistHours) }

        // VAT is the rounded grand total times vatRate. Example: 1000.00 at 0.2 gives 200.00, and
        // the gross is 1200.00.
        val vat = roundN(grandTotals.total * model.vatRate)
        grand["VAT"]?.let { put(it, "N", vat) }
        val gross = roundN(grandTotals.total + vat)

        return SmetaResult(
            sections = sectionResults,
            totals = grandTotals,
            vat = vat,
            totalWithVat = gross,
            cells = cells,
            prices = prices,
            indices = indices
        )
    }

    /**
     * Money fields are rounded to nDigits and hour fields to iDigits.
     */
    private fun roundTotals(totals: SmetaTotals, model: SmetaModel): SmetaTotals {
        fun roundN(x: Double) = round(x, model.nDigits)
        fun roundI(x: Double) = round(x, model.iDigits)

        return SmetaTotals(
            direct = roundN(totals.direct),
            labor = roundN(totals.labor),
            machines = roundN(totals.machines),
            machinists = roundN(totals.machinists),
            materials = roundN(totals.materials),
            fot = roundN(totals.fot),
            overhead = roundN(totals.overhead),
            profit = roundN(totals.profit),
            total = roundN(totals.total),
            laborHours = roundI(totals.laborHours),
            machinistHours = roundI(totals.machinistHours)
        )
    }

    /**
     * Writes through the caller's put callback into the cells map of calculate; keys missing from
     * rows are skipped.
     */
    private fun writeTotals(
        rows: Map<String, Int>,
        totals: SmetaTotals,
        put: (Int, String, Double) -> Unit
    ) {
        listOf(
            "DIRECT" to totals.direct,
            "OT" to totals.labor,
            "EM" to totals.machines,
            "OTM" to totals.machinists,
            "M" to totals.materials,
            "FOT" to totals.fot,
            "NR" to totals.overhead,
            "SP" to totals.profit,
            "TOTAL" to totals.total
        ).forEach { (key, value) -> rows[key]?.let { put(it, "N", value) } }

        rows["LAB_I"]?.let { put(it, "I", totals.laborHours) }
        rows["MACH_I"]?.let { put(it, "I", totals.machinistHours) }
    }

    /** Округление как в Excel: сначала до 15 значащих цифр, затем до [digits] знаков; NaN и бесконечность дают 0. */
    fun round(value: Double, digits: Int): Double {
        if (value.isNaN() || value.isInfinite()) return 0.0
        // Example: 2.675 is stored as 2.67499999…; taking 15 significant digits gives 2.675, which
        // HALF_UP rounds to 2.68 at two digits instead of 2.67.
        return BigDecimal(value)
            .round(EXCEL_PRECISION)
            .setScale(digits, RoundingMode.HALF_UP)
            .toDouble()
    }
}
