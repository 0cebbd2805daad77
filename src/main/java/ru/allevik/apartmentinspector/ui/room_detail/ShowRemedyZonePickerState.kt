/*
 * Returns a new Boolean state holder set to false for every call.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowRemedyZonePickerState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
