package ru.allevik.apartmentinspector.report

/** Строка сметы: категория, метод, ед.изм., коэффициент, объём, цена. */
data class SmetaLine(
    val category: String,   // зона
    val method: String,
    val unit: String?,
    val complexity: Double,
    val quantity: Double,
    val unitPrice: Double,
) {
    /**
     * Example: 12.5 units at 400.0 with complexity 1.2 give 6000.0.
     */
    val sum: Double get() = quantity * unitPrice * complexity
}
