package ru.allevik.apartmentinspector.ui.room_detail

/** Способ устранения: метод, единица измерения и количество. */
data class RemedyInput(val method: String, val unit: String?, val quantity: Double?)
