/*
 * Handles edits to the sockets field by storing digits(value) in socketsState, then passing onSave
 * and all nine metric states to commit.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.runtime.MutableState

internal class RoomMetricsSocketsHandler(
    private val socketsState: MutableState<String>,
    private val onSave: (RoomMetrics) -> Unit,
    private val perimeterState: MutableState<String>,
    private val areaState: MutableState<String>,
    private val heightState: MutableState<String>,
    private val bathsState: MutableState<String>,
    private val sinksState: MutableState<String>,
    private val toiletsState: MutableState<String>,
    private val mixersState: MutableState<String>,
    private val lampsState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Writing first means commit gets socketsState already updated; commit's arguments are
        // positional and ordered differently from this constructor's.
        socketsState.value = digits(value); commit(onSave, perimeterState, areaState, heightState, bathsState, sinksState, toiletsState, mixersState, lampsState, socketsState)
    }
}
