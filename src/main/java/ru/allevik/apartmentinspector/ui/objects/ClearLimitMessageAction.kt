/*
 * Clears the shared limit message to null, the state LimitReachedAction fills in.
 */
package ru.allevik.apartmentinspector.ui.objects

internal class ClearLimitMessageAction(
    private val limitMessage: androidx.compose.runtime.MutableState<kotlin.String?>
) : () -> Unit {
    override fun invoke() {
        limitMessage.value = null
    }
}
