/*
 * Keys a PoolPhoto by its photo's id, so equal ids yield equal keys.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.PoolPhoto

internal object PoolPhotoKey : (PoolPhoto) -> Any {
    override fun invoke(item: PoolPhoto): Any = item.photo.id
}
