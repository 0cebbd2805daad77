package ru.allevik.apartmentinspector.ui.room_detail

/** Выбор фото для зоны [zoneName] и дефекта [target]. */
data class PhotoPick(val zoneName: String, val target: DefectTarget)
