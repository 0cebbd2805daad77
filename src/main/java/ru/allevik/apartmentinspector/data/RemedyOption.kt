package ru.allevik.apartmentinspector.data

/**
 * One remedy choice for a zone; flood is true only for flooding entries.
 */
data class RemedyOption(
    val method: String,        // "Способ устранения (ремонтно-строительные работы)"
    val unit: String,          // "Ед. изм."
    val zoneName: String,
    val hint: String? = null,  // краткое пояснение
    val flood: Boolean = false, // true для затопления
)
