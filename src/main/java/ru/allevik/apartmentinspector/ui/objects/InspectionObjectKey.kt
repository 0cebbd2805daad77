/*
 * Lazy-list key function that returns the object's id; ids must be unique within one list.
 */
package ru.allevik.apartmentinspector.ui.objects

import ru.allevik.apartmentinspector.data.InspectionObject

internal object InspectionObjectKey : (InspectionObject) -> Any
{
    override fun invoke(obj: InspectionObject): Any = obj.id
}
