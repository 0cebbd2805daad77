package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.RoomOpening

/** Проём, открываемый для редактирования; [existing] может быть null. */
internal data class OpeningEdit(val kind: String, val existing: RoomOpening?)
