/*
 * Click handler that stores its object in shared state as the one chosen to move; whoever observes
 * that state does the move.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState
import ru.allevik.apartmentinspector.data.InspectionObject

internal class MoveObjectClick(
    private val obj: InspectionObject,
    private val objectToMove: MutableState<InspectionObject?>
) : () -> Unit
{
    override fun invoke()
    {
        objectToMove.value = obj
    }
}
