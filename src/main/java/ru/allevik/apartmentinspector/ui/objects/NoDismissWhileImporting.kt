/*
 * A shared no-argument callback whose invoke does nothing at all.
 */
package ru.allevik.apartmentinspector.ui.objects

internal object NoDismissWhileImporting : () -> Unit {
    override fun invoke() {}
}
