/*
 * Click handler that opens the report sheet by setting its flag, but does nothing while a report
 * is still generating, so taps during generation are ignored.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ShowReportSheetClick(
    private val isGenerating: State<Boolean>,
    private val showReportSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!isGenerating.value) {
            showReportSheet.value = true
        }
    }
}
