package ru.allevik.apartmentinspector.ui.room_detail

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import ru.allevik.apartmentinspector.data.RoomEntity

/**
 * Признак «объект подтоплен» для комнаты.
 * Без комнаты или без объекта — не подтоплен.
 */
internal suspend fun FlowCollector<Boolean>.emitFlooded(
    model: RoomDetailViewModel,
    entity: RoomEntity?,
) {
    // With a room, the flag tracks the object's updates; a missing object counts as not flooded.
    emitAll(
        entity?.let { model.repository.observeObject(it.objectId).map { obj -> obj?.flooded == true } }
            ?: flowOf(false)
    )
}
