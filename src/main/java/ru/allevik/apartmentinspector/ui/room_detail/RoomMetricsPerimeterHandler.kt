/*
 * Handles edits to the perimeter field of the room metrics form. It stores the new text, then
 * commits all nine metric fields through onSave.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.runtime.MutableState

internal class RoomMetricsPerimeterHandler(
    private val perimeter: MutableState<String>,
    private val onSave: (RoomMetrics) -> Unit,
    private val area: MutableState<String>,
    private val height: MutableState<String>,
    private val baths: MutableState<String>,
    private val sinks: MutableState<String>,
    private val toilets: MutableState<String>,
    private val mixers: MutableState<String>,
    private val lamps: MutableState<String>,
    private val sockets: MutableState<String>,
) : (String) -> Unit {
    /**
     * The state is set before commit because commit is handed the holder, not the new string.
     */
    override fun invoke(value: String) {
        this.perimeter.value = value
        commit(this.onSave, this.perimeter, this.area, this.height, this.baths, this.sinks, this.toilets, this.mixers, this.lamps, this.sockets)
    }
}
