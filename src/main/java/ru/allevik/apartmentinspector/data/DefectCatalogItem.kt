package ru.allevik.apartmentinspector.data

/** Позиция каталога «типовых дефектов + нормативное основание». */
data class DefectCatalogItem(
    val zoneName: String,
    val group: String,
    val description: String,
    /** Нормативное основание; null — не указано. */
    val normReference: String?,
    /** Виды работ по устранению. */
    val remedies: List<String> = emptyList(),
    /** Признак затопления. */
    val flood: Boolean = false
) {
    /**
     * Keeps the order of remedies; each unit comes from RemedyCatalog.unitOf, "" for an unknown method.
     */
    val suggestedRemedies: List<Pair<String, String>>
        get() = remedies.map { it to RemedyCatalog.unitOf(it) }

    /** Описание содержит подстановку {value}. */
    val hasValue: Boolean get() = description.contains("{value}")

    /**
     * Null or blank value returns the template with "{value}" still in it. Otherwise every
     * occurrence gets the trimmed value: " 3 " gives "3".
     */
    fun resolvedDescription(value: String?): String =
        if (hasValue && !value.isNullOrBlank()) description.replace("{value}", value.trim()) else description
}
