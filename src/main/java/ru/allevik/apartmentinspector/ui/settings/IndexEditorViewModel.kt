package ru.allevik.apartmentinspector.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.report.smeta.SmetaModel

/**
 * Редактор справочника индексов Ф2.
 *
 * Полный плоский список ресурсов шаблона (материальные позиции, их ресурсы и
 * отдельные материалы) — каждый с шаблонным индексом и текущим эффективным
 * индексом. Редактирование пишет только оверрайд индекса. Модель приходит
 * готовой через конструктор.
 *
 * У каждого ресурса самостоятельный индекс, общий индекс на позицию не задаётся.
 */
class IndexEditorViewModel(
    private val repository: InspectionRepository,
    private val model: SmetaModel,
) : ViewModel() {

    private val _rows = MutableStateFlow<List<IndexRow>>(emptyList())
    val rows: StateFlow<List<IndexRow>> = _rows.asStateFlow()

    /** Уровень цен шаблона сметы. */
    val priceLevel: String get() = model.priceLevel

    // Mutex сериализует запись оверрайдов в порядке действий пользователя.
    private val writes = Mutex()

    /** Строки шаблона: по одной на код, отсортированы по названию. */
    private val templateRows: List<IndexRow> = model.positions
        .flatMap { p ->
            // material-позиция сама даёт строку как ресурс.
            listOfNotNull(row(p.code, p.name, p.unit, p.basePrice, p.index).takeIf { p.material }) +
                p.resources.mapNotNull { r -> row(r.code, r.name, r.unit, r.basePrice, r.index) } +
                // Отдельные материалы позиции — со своим индексом.
                p.separate.mapNotNull { s -> row(s.code, s.name, s.unit, s.basePrice, s.index) }
        }
        .distinctBy { it.code } // по одной строке на код
        .sortedBy { it.name.lowercase() }

    init {
        // Rows stay empty until the first load completes.
        viewModelScope.launch { reload() }
    }

    // Строка есть только при известных базовой цене и индексе.
    private fun row(
        code: String,
        name: String,
        unit: String,
        basePrice: Double?,
        index: Double?,
    ): IndexRow? {
        // Both values are required. A missing one drops the entry from the editor.
        if (basePrice == null || index == null) return null
        return IndexRow(
            code = code,
            name = name,
            unit = unit,
            basePrice = basePrice,
            templateIndex = index,
            index = index,
        )
    }

    /** Текущий индекс по коду: сохранённые оверрайды поверх шаблонного. */
    private suspend fun reload() {
        // Overrides for codes that have no template row are never shown.
        val overrides = repository.getSmetaIndexOverrides()
        _rows.value = templateRows.map { row ->
            overrides[row.code]?.let { row.copy(index = it) } ?: row
        }
    }

    /**
     * Записывает индекс для [code]: значение, равное шаблонному, сохраняется
     * как сброс оверрайда. Неположительные и нечисловые значения игнорируются.
     */
    fun setIndex(code: String, newIndex: Double) {
        // NaN fails every comparison, so `newIndex <= 0.0` alone would let it through.
        if (newIndex <= 0.0 || newIndex.isNaN() || newIndex.isInfinite()) return
        // Codes without a row (unknown, or lacking a base price or index) are ignored and never
        // written.
        val template = templateRows.find { it.code == code } ?: return
        // The row updates at once, before the write runs. A failed write leaves it showing the new
        // index.
        _rows.value = _rows.value.map { if (it.code == code) it.copy(index = newIndex) else it }
        viewModelScope.launch {
            writes.withLock {
                // Storing null when the value equals the template index clears the override, so
                // storage only keeps indices that differ from the template.
                val write = newIndex.takeIf { it != template.templateIndex }
                repository.setSmetaIndexOverride(code, write)
            }
        }
    }

    /** Сбрасывает индекс до шаблонного, удаляя оверрайд. */
    fun resetIndex(code: String) {
        // An unknown code leaves the rows unchanged but still clears any stored override.
        _rows.value = _rows.value.map {
            if (it.code == code) it.copy(index = it.templateIndex) else it
        }
        viewModelScope.launch {
            writes.withLock {
                repository.setSmetaIndexOverride(code, null)
            }
        }
    }
}
