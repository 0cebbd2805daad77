/*
 * Turns an item-based content-type function into an index-based one by reading items[index] first.
 */
package ru.allevik.apartmentinspector.ui.room_detail

internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
