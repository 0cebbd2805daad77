/*
 * Adapts view-model defect deletion to a one-argument callback, forwarding each defect it receives
 * unchanged.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.DefectEntry

internal class DeleteDefectHandler(
    private val viewModel: RoomDetailViewModel,
) : (DefectEntry) -> Unit {
    override fun invoke(defect: DefectEntry) {
        viewModel.deleteDefect(defect)
    }
}
