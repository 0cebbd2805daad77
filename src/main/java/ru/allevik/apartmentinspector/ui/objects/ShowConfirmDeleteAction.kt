/*
 * Sets the shared delete-confirmation flag to true; ClearConfirmDeleteAction resets it to false.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState

internal class ShowConfirmDeleteAction(
    private val confirmDelete: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = true
    }
}
