/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package ru.allevik.apartmentinspector.ui.room_detail

internal object PoolPhotoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
