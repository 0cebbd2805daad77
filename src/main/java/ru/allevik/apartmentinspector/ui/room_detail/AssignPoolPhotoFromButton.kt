/*
 * Callable that, when invoked, passes its captured PoolPhoto to onAssign unchanged.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.PoolPhoto

internal class AssignPoolPhotoFromButton(
    private val onAssign: (PoolPhoto) -> Unit,
    private val item: PoolPhoto,
) : () -> Unit {
    override fun invoke() {
        onAssign(item)
    }
}
