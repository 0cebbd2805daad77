/*
 * Click handler that sets the shared create-dialog flag to true; nothing here resets it.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState

internal class ShowCreateDialogClick(
    private val showCreateDialog: MutableState<Boolean>
) : () -> Unit
{
    override fun invoke()
    {
        showCreateDialog.value = true
    }
}
