package ru.allevik.apartmentinspector.ui.objects

internal class ClearConfirmDeleteAction(
    private val confirmDelete: androidx.compose.runtime.MutableState<kotlin.Boolean>
) : () -> Unit {
    override fun invoke() {
        // Passes false with confirmDelete; ShowConfirmDeleteAction passes true with the same
        // state.
        confirmDelete.value = false
    }
}
