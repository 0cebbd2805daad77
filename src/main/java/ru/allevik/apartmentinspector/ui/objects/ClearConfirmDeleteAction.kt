/*
 * Sets the shared delete-confirmation flag back to false; ShowConfirmDeleteAction sets it true.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState

internal class ClearConfirmDeleteAction(
    private val confirmDelete: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}
