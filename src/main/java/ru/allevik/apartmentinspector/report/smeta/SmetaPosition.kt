/*
 * Immutable record for one position: its prices, percentages, named row and marker maps, resources
 * and separate materials.
 */
package ru.allevik.apartmentinspector.report.smeta

data class SmetaPosition(
    val number: Int,
    val row: Int,
    val code: String,
    val name: String,
    val unit: String,
    val paramKey: String,
    val paramFactor: Double,
    val material: Boolean,
    val basePrice: Double?,
    val index: Double?,
    val price: Double?,
    val h: Double,
    val nrPercent: Double,
    val spPercent: Double,
    val rows: Map<String, Int>,
    val markers: Map<String, Int>,
    val resources: List<SmetaResource>,
    val separate: List<SmetaSeparateMaterial>,
) {
    /**
     * Spans from row to the TOTAL row, e.g. row 5 with TOTAL 9 gives 5..9; getValue throws if
     * TOTAL is absent.
     */
    val rowRange: IntRange get() = row..rows.getValue("TOTAL")
}
