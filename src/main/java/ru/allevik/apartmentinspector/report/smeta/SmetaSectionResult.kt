package ru.allevik.apartmentinspector.report.smeta

/** Результат расчёта одного раздела. */
data class SmetaSectionResult(
    val section: SmetaSection,
    val totals: SmetaTotals,
    val positions: List<SmetaPositionResult>,
)
