package ru.allevik.apartmentinspector.ui.room_detail

// Default content type for list items: none.
object ItemsDefaultLambda : Function1<Any?, Nothing?> {
    /**
     * Null for every item puts all items under one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
