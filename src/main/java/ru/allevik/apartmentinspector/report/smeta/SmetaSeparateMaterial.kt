package ru.allevik.apartmentinspector.report.smeta

/** Отдельно учитываемый материал. */
data class SmetaSeparateMaterial(
    val number: String,
    val row: Int,
    val code: String,
    val name: String,
    val unit: String,
    val g: Double?,
    val basePrice: Double?,
    val index: Double?,
    val price: Double,
    val paramKey: String?,
    val paramFactor: Double,
)
