package ru.allevik.apartmentinspector.data

/**
 * Строка мероприятия: способ, единица измерения, количество, примечание
 * и необязательная сложность.
 */
data class RemedyLineData(
    val method: String,
    val unit: String?,
    val quantity: Double?,
    val note: String?,
    val complexity: Double? = null,
)
