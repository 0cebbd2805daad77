/*
 * Click handler that marks one inspection object as awaiting delete confirmation by storing it in
 * shared state.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState
import ru.allevik.apartmentinspector.data.InspectionObject

internal class DeleteObjectClick(
    private val obj: InspectionObject,
    private val objectPendingDelete: MutableState<InspectionObject?>
) : () -> Unit
{
    override fun invoke()
    {
        objectPendingDelete.value = obj
    }
}
