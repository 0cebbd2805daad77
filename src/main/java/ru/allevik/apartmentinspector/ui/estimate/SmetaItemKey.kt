/*
 * Maps each list index to the key computed for that item.
 */
package ru.allevik.apartmentinspector.ui.estimate

internal class SmetaItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
