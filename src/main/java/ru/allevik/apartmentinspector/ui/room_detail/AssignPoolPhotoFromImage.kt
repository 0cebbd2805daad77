/*
 * Callable that forwards its captured PoolPhoto to onAssign on each invocation, doing nothing
 * else.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.PoolPhoto

internal class AssignPoolPhotoFromImage(
    private val onAssign: (PoolPhoto) -> Unit,
    private val item: PoolPhoto,
) : () -> Unit {
    override fun invoke() {
        onAssign(item)
    }
}
