package ru.allevik.apartmentinspector.ui.objects

internal class LogoutConfirmAction(
    private val viewModel: ru.allevik.apartmentinspector.ui.objects.ObjectListViewModel,
    private val logoutPending: androidx.compose.runtime.MutableState<kotlin.Int?>
) : () -> Unit {
    override fun invoke() {
        // logoutPending is handed null before viewModel.logout() runs, on every confirm.
        logoutPending.value = null
        viewModel.logout()
    }
}
