/*
 * Click callback that opens the account menu by setting showAccountMenu to true.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState

internal class OpenAccountMenuClick(
    private val showAccountMenu: MutableState<Boolean>
) : () -> Unit
{
    override fun invoke()
    {
        showAccountMenu.value = true
    }
}
