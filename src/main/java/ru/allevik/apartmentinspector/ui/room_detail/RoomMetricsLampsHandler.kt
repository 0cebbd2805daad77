/*
 * Handles edits to the lamps field by storing digits(value) in lampsState, then passing onSave and
 * all nine metric states to commit.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.runtime.MutableState

internal class RoomMetricsLampsHandler(
    private val lampsState: MutableState<String>,
    private val onSave: (RoomMetrics) -> Unit,
    private val perimeterState: MutableState<String>,
    private val areaState: MutableState<String>,
    private val heightState: MutableState<String>,
    private val bathsState: MutableState<String>,
    private val sinksState: MutableState<String>,
    private val toiletsState: MutableState<String>,
    private val mixersState: MutableState<String>,
    private val socketsState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Writing first means commit gets lampsState already updated; commit's arguments are
        // positional and ordered differently from this constructor's.
        lampsState.value = digits(value); commit(onSave, perimeterState, areaState, heightState, bathsState, sinksState, toiletsState, mixersState, lampsState, socketsState)
    }
}
