package ru.allevik.apartmentinspector.ui.objects

internal class OpenCreatedObjectAction(
    private val onOpenObject: (kotlin.Long) -> Unit,
    private val showCreateDialog: androidx.compose.runtime.MutableState<kotlin.Boolean>
) : Function1<Long, Unit> {
    override fun invoke(id: Long) {
        // showCreateDialog is given false before onOpenObject receives the new id.
        showCreateDialog.value = false
        onOpenObject(id)
    }
}
