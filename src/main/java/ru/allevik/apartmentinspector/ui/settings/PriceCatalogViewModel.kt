/*
 * Builds the price-table screen by matching stored price entries from the repository to the
 * catalog's (method, unit) pairs, and saves edited prices. The row list and saving both use the
 * same catalog-derived pair lookups.
 */
package ru.allevik.apartmentinspector.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.data.RemedyCatalog

/**
 * ViewModel экрана редактирования таблицы цен.
 * Категория при сохранении берётся из дефолтного каталога.
 */
class PriceCatalogViewModel(
    private val repository: InspectionRepository,
) : ViewModel() {

    /** Все известные каталогу пары (method, unit), отсортированные по методу. */
    private val knownPairs: List<Pair<String, String>> = RemedyCatalog.all
        .map { it.method to it.unit }
        .sortedBy { it.first }

    /**
     * If the catalog repeats a pair, associate keeps the last zoneName.
     */
    private val defaultCategoryByPair: Map<Pair<String, String>, String> =
        RemedyCatalog.all.associate { (it.method to it.unit) to it.zoneName }

    /**
     * Starts as an empty list and keeps collecting for 5 seconds after the last subscriber leaves.
     */
    val rows: StateFlow<List<PriceRow>> = repository.observePriceCatalog()
        .map { entities ->
            val byPair = entities.associateBy { it.method to it.unit }
            // Rows follow catalog order, and stored entries for pairs outside the catalog are
            // dropped. A pair with no entry gets price 0.0 and updatedAt 0.
            knownPairs.map { (method, unit) ->
                val entity = byPair[method to unit]
                // A blank stored category falls back to the catalog default, then to "".
                PriceRow(
                    method = method,
                    unit = unit,
                    unitPrice = entity?.unitPrice ?: 0.0,
                    category = entity?.category?.takeIf { it.isNotBlank() }
                        ?: defaultCategoryByPair[method to unit] ?: "",
                    updatedAt = entity?.updatedAt ?: 0L,
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun setPrice(method: String, unit: String, price: Double) {
        // The category always comes from the catalog default, ignoring any stored category.
        val category = defaultCategoryByPair[method to unit] ?: ""
        viewModelScope.launch {
            repository.setPrice(method, unit, price, category)
        }
    }
}
