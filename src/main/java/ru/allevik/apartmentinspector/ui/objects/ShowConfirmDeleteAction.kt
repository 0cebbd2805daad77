package ru.allevik.apartmentinspector.ui.objects

internal class ShowConfirmDeleteAction(
    private val confirmDelete: androidx.compose.runtime.MutableState<kotlin.Boolean>
) : () -> Unit {
    override fun invoke() {
        // Passes true; ClearConfirmDeleteAction passes false with the same state.
        confirmDelete.value = true
    }
}
