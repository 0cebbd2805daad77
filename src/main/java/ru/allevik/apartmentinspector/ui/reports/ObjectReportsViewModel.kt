package ru.allevik.apartmentinspector.ui.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import ru.allevik.apartmentinspector.data.InspectionObject
import ru.allevik.apartmentinspector.data.InspectionRepository

/** Наблюдает за объектом осмотра для экрана его отчётов. */
class ObjectReportsViewModel(repository: InspectionRepository, objectId: Long) : ViewModel() {

    /**
     * Stays null until the repository emits; the upstream remains collected for 5 s after the last
     * subscriber leaves.
     */
    val obj: StateFlow<InspectionObject?> = repository.observeObject(objectId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

}
