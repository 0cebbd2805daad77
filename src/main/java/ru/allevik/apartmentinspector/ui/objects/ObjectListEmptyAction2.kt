package ru.allevik.apartmentinspector.ui.objects

/**
 * Invoking has no effect; it fills a callback slot with no behaviour.
 */
internal object ObjectListEmptyAction2 : () -> Unit {
    override fun invoke() {}
}
