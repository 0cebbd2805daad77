/*
 * Each call returns a new MutableState starting at false, used as the report sheet flag's initial
 * value.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowReportSheetDefault : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
