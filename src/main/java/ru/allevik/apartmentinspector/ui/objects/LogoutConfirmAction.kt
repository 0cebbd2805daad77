/*
 * Clears the pending logout state first, then asks the view model to log out.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState

internal class LogoutConfirmAction(
    private val viewModel: ObjectListViewModel,
    private val logoutPending: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        logoutPending.value = null
        viewModel.logout()
    }
}
