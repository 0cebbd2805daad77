/*
 * Takes a message, sets the show-create-dialog flag to false, then stores the message in the
 * shared limit-message state.
 */
package ru.allevik.apartmentinspector.ui.objects

internal class LimitReachedAction(
    private val showCreateDialog: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    private val limitMessage: androidx.compose.runtime.MutableState<kotlin.String?>
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        showCreateDialog.value = false
        limitMessage.value = message
    }
}
