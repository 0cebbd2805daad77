package ru.allevik.apartmentinspector.ui.room_detail

// Default content type for list items: none.
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all items under one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
