/*
 * Each call returns a new Compose state for an optional limit message, starting as null.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LimitMessageState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
