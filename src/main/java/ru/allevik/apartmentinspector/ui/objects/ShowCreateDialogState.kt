package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Состояние `showCreateDialog` — содержит флаг показа диалога создания.
internal object ShowCreateDialogState : () -> MutableState<Boolean> {
    /**
     * Starts false; each call creates a separate, unshared state holder.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
