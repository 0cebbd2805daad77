/*
 * Click handler object that opens the edit dialog by setting the shared flag to true.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.runtime.MutableState

internal class ShowEditDialogClick(
    private val showEditDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEditDialog.value = true
    }
}
