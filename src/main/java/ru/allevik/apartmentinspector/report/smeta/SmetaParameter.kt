/*
 * Immutable value record for one parameter, with value-based equality from the data class.
 */
package ru.allevik.apartmentinspector.report.smeta

data class SmetaParameter(
    val key: String,
    val section: String,
    val title: String,
    val unit: String,
)
