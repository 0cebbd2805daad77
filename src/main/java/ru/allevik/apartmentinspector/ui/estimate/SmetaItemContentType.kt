/*
 * Turns a per-item content-type function into a lookup by position over a fixed item list.
 */
package ru.allevik.apartmentinspector.ui.estimate

internal class SmetaItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
