/*
 * Forwards its stored folder id, which may be null, to onMove.
 */
package ru.allevik.apartmentinspector.ui.objects

internal class MoveToFolderAction(
    private val onMove: (Long?) -> Unit,
    private val id: Long?
) : () -> Unit {
    override fun invoke() {
        onMove(id)
    }
}
