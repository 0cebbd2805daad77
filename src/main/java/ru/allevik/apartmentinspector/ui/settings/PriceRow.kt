package ru.allevik.apartmentinspector.ui.settings

/** Строка UI-таблицы цен. */
data class PriceRow(
    val method: String,
    val unit: String,
    val unitPrice: Double,
    val category: String,
    val updatedAt: Long,
)
