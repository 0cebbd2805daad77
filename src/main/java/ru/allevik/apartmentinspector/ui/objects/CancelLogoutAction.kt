package ru.allevik.apartmentinspector.ui.objects

internal class CancelLogoutAction(
    private val logoutPending: androidx.compose.runtime.MutableState<kotlin.Int?>
) : () -> Unit {
    override fun invoke() {
        // Passes null for logoutPending and, unlike LogoutConfirmAction, never calls logout.
        logoutPending.value = null
    }
}
