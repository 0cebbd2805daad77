/*
 * Immutable pairing of a position with its section, quantity and total.
 */
package ru.allevik.apartmentinspector.report.smeta

data class SmetaPositionResult(
    val position: SmetaPosition,
    val section: SmetaSection,
    val quantity: Double,
    val total: Double,
)
