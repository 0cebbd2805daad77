/*
 * Given a created object's id, sets the create-dialog flag to false first, then passes the id to
 * onOpenObject.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState

internal class OpenCreatedObjectAction(
    private val onOpenObject: (Long) -> Unit,
    private val showCreateDialog: MutableState<Boolean>
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        showCreateDialog.value = false
        onOpenObject(id)
    }
}
