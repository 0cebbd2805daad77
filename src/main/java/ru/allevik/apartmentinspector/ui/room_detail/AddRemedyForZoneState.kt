/*
 * Supplies a fresh String-or-null Compose state holder, starting empty, on each invocation.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AddRemedyForZoneState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
