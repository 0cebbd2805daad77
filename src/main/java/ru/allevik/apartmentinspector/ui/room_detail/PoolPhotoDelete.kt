/*
 * Callable that hands its captured PoolPhoto to onDelete when invoked, doing nothing else itself.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.PoolPhoto

internal class PoolPhotoDelete(
    private val onDelete: (PoolPhoto) -> Unit,
    private val item: PoolPhoto,
) : () -> Unit {
    override fun invoke() {
        onDelete(item)
    }
}
