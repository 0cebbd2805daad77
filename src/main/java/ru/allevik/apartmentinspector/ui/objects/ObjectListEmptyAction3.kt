package ru.allevik.apartmentinspector.ui.objects

/**
 * Invoking has no effect; it fills a callback slot with no behaviour.
 */
internal object ObjectListEmptyAction3 : () -> Unit {
    override fun invoke() {}
}
