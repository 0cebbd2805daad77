/*
 * Immutable record of one resource line, with its kind and with base price, index and price that
 * may each be null.
 */
package ru.allevik.apartmentinspector.report.smeta

data class SmetaResource(
    val row: Int,
    val code: String,
    val name: String,
    val unit: String,
    val kind: ResourceKind,
    val g: Double,
    val h: Double,
    val basePrice: Double?,
    val index: Double?,
    val price: Double?,
)
