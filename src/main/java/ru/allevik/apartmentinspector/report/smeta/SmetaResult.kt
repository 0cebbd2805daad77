package ru.allevik.apartmentinspector.report.smeta

/** Результат расчёта сметы. */
data class SmetaResult(
    val sections: List<SmetaSectionResult>,
    val totals: SmetaTotals,
    val vat: Double,
    val totalWithVat: Double,
    /** Значения ячеек по строкам. */
    val cells: Map<Int, Map<String, Double>>,
    val prices: Map<Int, Double>,
    val indices: Map<Int, Double>,
) {
    /** Позиции, давшие объём или сумму. */
    val usedPositions: List<SmetaPositionResult>
        get() = sections.flatMap { section -> section.positions.filter { it.quantity != 0.0 || it.total != 0.0 } }
}
