package ru.allevik.apartmentinspector.ui.objects

/**
 * Same forwarding as MoveToFolderAction; a null id reaches onMove unchanged.
 */
internal class MoveToFolderSubAction(
    private val onMove: (kotlin.Long?) -> Unit,
    private val id: Long?
) : () -> Unit {
    override fun invoke() {
        onMove(id)
    }
}
