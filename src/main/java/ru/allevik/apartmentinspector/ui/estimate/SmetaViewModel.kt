/*
 * Computes a repair estimate for one inspected object and exposes it through a StateFlow. The
 * state first holds a result calculated from the model with no parameters, with loaded set to
 * false. refresh() reads the object's inspection data and index overrides from the repository,
 * builds parameters from the defects, recalculates and replaces the whole state.
 */
package ru.allevik.apartmentinspector.ui.estimate

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.report.smeta.SmetaAutoFill
import ru.allevik.apartmentinspector.report.smeta.SmetaCalculator
import ru.allevik.apartmentinspector.report.smeta.SmetaModel
import ru.allevik.apartmentinspector.report.smeta.SmetaResult

/**
 * Расчёт сметы по данным обхода.
 */
class SmetaViewModel(
    private val repository: InspectionRepository,
    private val objectId: Long,
    val model: SmetaModel,
) : ViewModel() {

    /** [loaded] — данные обхода уже прочитаны (в [refresh]); всё ранее — placeholder. */
    data class State(
        val params: Map<String, Double> = emptyMap(),
        val skipped: List<String> = emptyList(),
        val result: SmetaResult,
        val loaded: Boolean = false,
    )

    /**
     * The initial result is computed synchronously from an empty parameter map, so the UI has a
     * result to show before refresh() finishes.
     */
    private val _state = MutableStateFlow(State(result = SmetaCalculator.calculate(model, emptyMap())))
    val state: StateFlow<State> = _state.asStateFlow()

    /** Считать смету заново по данным обхода. */
    fun refresh() {
        viewModelScope.launch {
            // If the repository returns null for this object, the coroutine stops and the
            // placeholder state stays, with loaded still false.
            val data = repository.loadReportData(objectId) ?: return@launch
            // Переопределения индексов/ставок для расчёта.
            val overrides = repository.getSmetaIndexOverrides()
            // Auto-fill and calculation run on Dispatchers.Default, and the finished State
            // replaces the old one in a single assignment.
            _state.value = withContext(Dispatchers.Default) {
                val fill = SmetaAutoFill.fromDefects(data)
                val result = SmetaCalculator.calculate(model, fill.params, overrides)
                State(fill.params, fill.skipped, result, loaded = true)
            }
        }
    }
}
