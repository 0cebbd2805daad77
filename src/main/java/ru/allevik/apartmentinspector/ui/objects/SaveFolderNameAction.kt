package ru.allevik.apartmentinspector.ui.objects

internal class SaveFolderNameAction(
    private val onSave: (kotlin.String) -> Unit,
    private val name: androidx.compose.runtime.MutableState<kotlin.String>
) : () -> Unit {
    override fun invoke() {
        // The name is read when the action runs, not when it is built.
        onSave(name.value)
    }
}
