/*
 * Adapts view-model remedy deletion to a one-argument callback, forwarding each remedy it receives
 * unchanged.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.ZoneRemedy

internal class DeleteRemedyHandler(
    private val viewModel: RoomDetailViewModel,
) : (ZoneRemedy) -> Unit {
    override fun invoke(remedy: ZoneRemedy) {
        viewModel.deleteRemedy(remedy)
    }
}
