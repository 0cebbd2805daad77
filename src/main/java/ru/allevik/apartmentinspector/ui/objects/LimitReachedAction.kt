package ru.allevik.apartmentinspector.ui.objects

private class LimitReachedAction(
    private val showCreateDialog: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    private val limitMessage: androidx.compose.runtime.MutableState<kotlin.String?>
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        // showCreateDialog is given false first, then limitMessage receives the message text.
        ru.allevik.apartmentinspector.ui.objects.`ObjectListScreen$lambda$7`(showCreateDialog, false)
        ru.allevik.apartmentinspector.ui.objects.`ObjectListScreen$lambda$11`(limitMessage, message)
    }
}
