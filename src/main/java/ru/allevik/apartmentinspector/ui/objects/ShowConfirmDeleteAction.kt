package ru.allevik.apartmentinspector.ui.objects

private class ShowConfirmDeleteAction(
    private val confirmDelete: androidx.compose.runtime.MutableState<kotlin.Boolean>
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        // Passes true; ClearConfirmDeleteAction passes false with the same state.
        ru.allevik.apartmentinspector.ui.objects.`FolderNameDialog$lambda$75`(confirmDelete, true)
    }
}
