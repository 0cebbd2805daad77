package ru.allevik.apartmentinspector.report.smeta

/** Раздел сметы. */
data class SmetaSection(
    val title: String,
    val row: Int,
    /** Строки итогов раздела по ключам. */
    val footer: Map<String, Int>,
    val positions: List<SmetaPosition>,
) {
    /** Диапазон строк блока раздела. */
    val rowRange: IntRange get() = row..footer.getValue("MACH_I")
}
