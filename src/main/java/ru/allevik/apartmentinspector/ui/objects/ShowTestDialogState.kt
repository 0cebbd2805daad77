package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Состояние `showTestDialog` — содержит флаг показа тестового диалога.
internal object ShowTestDialogState : () -> MutableState<Boolean> {
    /**
     * Starts false; each call creates a separate, unshared state holder.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
