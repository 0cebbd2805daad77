package ru.allevik.apartmentinspector.ui.objects

private class CancelLogoutAction(
    private val logoutPending: androidx.compose.runtime.MutableState<kotlin.Int?>
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        // Passes null for logoutPending and, unlike LogoutConfirmAction, never calls logout.
        ru.allevik.apartmentinspector.ui.objects.`ObjectListScreen$lambda$26`(logoutPending, null)
    }
}
