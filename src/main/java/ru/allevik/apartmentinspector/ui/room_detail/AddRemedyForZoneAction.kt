/*
 * No-argument callback that writes the captured zone's name, rather than the zone entity, into a
 * shared nullable string state.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.runtime.MutableState
import ru.allevik.apartmentinspector.data.ZoneWithDefects

internal class AddRemedyForZoneAction(
    private val zoneWithDefects: ZoneWithDefects,
    private val addRemedyForZone: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        addRemedyForZone.value = zoneWithDefects.zone.name
    }
}
