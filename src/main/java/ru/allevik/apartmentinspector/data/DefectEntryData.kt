/*
 * Plain defect values paired with photo file paths, not a Room entity.
 */
package ru.allevik.apartmentinspector.data

data class DefectEntryData(
    val number: Int?,
    val description: String,
    val normReference: String?,
    val photoPaths: List<String>
)
