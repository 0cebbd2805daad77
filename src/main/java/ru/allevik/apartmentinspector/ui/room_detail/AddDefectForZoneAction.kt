/*
 * No-argument callback bound to one zone; each call copies that zone's entity into a shared
 * nullable state, replacing any earlier value.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.runtime.MutableState
import ru.allevik.apartmentinspector.data.ZoneEntity
import ru.allevik.apartmentinspector.data.ZoneWithDefects

internal class AddDefectForZoneAction(
    private val zoneWithDefects: ZoneWithDefects,
    private val addDefectForZone: MutableState<ZoneEntity?>,
) : () -> Unit {
    override fun invoke() {
        addDefectForZone.value = zoneWithDefects.zone
    }
}
