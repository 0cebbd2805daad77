/*
 * Holds a total quantity for one category, method and unit.
 */
package ru.allevik.apartmentinspector.report

data class SummaryLine(
    val category: String,
    val method: String,
    val unit: String?,
    val totalQuantity: Double,
)
