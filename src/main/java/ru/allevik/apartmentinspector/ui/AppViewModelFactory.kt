/*
 * Serves every ViewModel request by passing the one stored repository to the supplied lambda,
 * ignoring the requested class and extras.
 */
package ru.allevik.apartmentinspector.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import ru.allevik.apartmentinspector.data.InspectionRepository

class AppViewModelFactory(
    private val repository: InspectionRepository,
    private val create: (InspectionRepository) -> ViewModel
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Unchecked erased cast: a mismatched lambda result fails only where the caller uses it.
        @Suppress("UNCHECKED_CAST")
        return create.invoke(repository) as T
    }
}
