/*
 * Creates a new Long-or-null Compose state holder, starting at null, per call.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PendingPhotoTargetState : () -> MutableState<Long?> {
    override fun invoke(): MutableState<Long?> = mutableStateOf<Long?>(null)
}
