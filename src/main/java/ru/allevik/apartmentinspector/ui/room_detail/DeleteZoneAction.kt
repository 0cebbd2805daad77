/*
 * No-argument callback bound to one zone at construction; each call passes that zone's entity to
 * the view model for deletion.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.ZoneWithDefects

internal class DeleteZoneAction(
    private val viewModel: RoomDetailViewModel,
    private val zoneWithDefects: ZoneWithDefects,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteZone(zoneWithDefects.zone)
    }
}
