package ru.allevik.apartmentinspector.ui.settings

/**
 * Состояние строки таблицы индексов в UI.
 */
data class IndexRow(
    val code: String,
    val name: String,            // полное название
    val unit: String,
    val basePrice: Double,
    val templateIndex: Double,   // дефолт-индекс
    val index: Double,           // эффективный индекс
) {
    /**
     * Rounds to two decimals: 7.0 × 0.333 = 2.331 → 233.1 → 233 → 2.33.
     */
    val currentPrice: Double get() = Math.round(basePrice * index * 100) / 100.0
    /**
     * Exact Double comparison, so any difference from the template counts as changed.
     */
    val isChanged: Boolean get() = index != templateIndex
}
