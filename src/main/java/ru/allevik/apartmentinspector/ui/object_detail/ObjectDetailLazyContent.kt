/*
 * Fills the object detail lazy list in a fixed order: an object card, an estimate total, an
 * add-room control, one row per room, and a closing spacer. An instance is passed wherever a
 * LazyListScope content lambda is expected, so invoke runs when the list builds its items. The
 * rows do not hold state of their own; they read and write the State and MutableState holders
 * passed into the constructor. Rooms are read from rooms.value only inside invoke, so the room
 * rows reflect whatever list that state holds at that moment.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.allevik.apartmentinspector.data.InspectionObject
import ru.allevik.apartmentinspector.data.RoomEntity

/**
 * The list content is a (LazyListScope) -> Unit, so all item layout sits in invoke.
 */
internal class ObjectDetailLazyContent(
    private val obj: State<InspectionObject?>,
    private val showEditDialog: MutableState<Boolean>,
    private val onOpenEstimate: () -> Unit,
    private val smetaTotal: State<Double?>,
    private val showAddRoomDialog: MutableState<Boolean>,
    private val rooms: State<List<RoomEntity>>,
    private val roomSummaries: State<Map<Long, RoomSummary>>,
    private val onOpenRoom: (Long) -> Unit,
    private val viewModel: ObjectDetailViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            ObjectItemContent(
                obj = obj,
                showEditDialog = showEditDialog,
            )
        }
        // The estimate item gets the total as State, so it reads the current value itself.
        lazyColumn.item {
            ObjectDetailEstimateContent(
                onOpenEstimate = onOpenEstimate,
                smetaTotal = smetaTotal,
            )
        }
        lazyColumn.item {
            // The add-room item receives only a setter, which writes the shared showAddRoomDialog
            // flag.
            ObjectDetailAddRoomContent(
                setShowAddRoomDialog = { showAddRoomDialog.value = it },
            )
        }
        // Room ids must be unique within the list: the lazy list rejects duplicate keys. Stable
        // keys keep each row's state when rooms are added or removed.
        // One item per room, keyed by the room id
        lazyColumn.items(rooms.value, key = { it.id }) { room ->
            ObjectDetailRoomContent(
                room = room,
                roomSummaries = roomSummaries,
                onOpenRoom = onOpenRoom,
                viewModel = viewModel,
            )
        }
        // Adds 24 dp of empty space after the last room row, or after the header items if there
        // are no rooms.
        lazyColumn.item { Spacer(Modifier.height(24.dp)) }
    }
}
