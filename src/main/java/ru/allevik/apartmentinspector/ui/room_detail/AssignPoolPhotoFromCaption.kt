package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.PoolPhoto

internal class AssignPoolPhotoFromCaption(
    private val onAssign: (PoolPhoto) -> Unit,
    private val item: PoolPhoto,
) : () -> Unit {
    /**
     * Same as the image assign callback: forwards the captured item unchanged.
     */
    override fun invoke() {
        onAssign(item)
    }
}
