/*
 * Click callback that closes the account menu by setting showAccountMenu to false.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState

internal class AccountMenuDismiss(
    private val showAccountMenu: MutableState<Boolean>
) : () -> Unit
{
    override fun invoke()
    {
        showAccountMenu.value = false
    }
}
