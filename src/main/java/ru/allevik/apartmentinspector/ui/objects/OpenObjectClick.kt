/*
 * Adapts a navigation callback that takes an id into a no-argument click by passing the captured
 * object's id.
 */
package ru.allevik.apartmentinspector.ui.objects

import ru.allevik.apartmentinspector.data.InspectionObject

internal class OpenObjectClick(
    private val onOpenObject: (Long) -> Unit,
    private val obj: InspectionObject
) : () -> Unit
{
    override fun invoke()
    {
        onOpenObject(obj.id)
    }
}
