/*
 * Passes the given object id straight through to onOpenObject, unchanged.
 */
package ru.allevik.apartmentinspector.ui.objects

internal class OpenObjectAction(
    private val onOpenObject: (Long) -> Unit
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        onOpenObject(id)
    }
}
