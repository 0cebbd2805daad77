package ru.allevik.apartmentinspector.data

/**
 * Данные одной зоны: название, дефекты и строки способов устранения.
 */
data class ZoneData(
    val name: String,
    val defects: List<DefectEntryData>,
    val remedies: List<RemedyLineData> = emptyList(),
) {
    /**
     * The name is not considered, so a named zone with no defects and no remedies still counts as
     * empty.
     */
    val isEmpty: Boolean get() = defects.isEmpty() && remedies.isEmpty()
}
