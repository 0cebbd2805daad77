/*
 * Sets the shared pending-logout state back to null without logging out.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState

internal class CancelLogoutAction(
    private val logoutPending: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        logoutPending.value = null
    }
}
