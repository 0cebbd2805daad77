/*
 * Flat record linking a photo file to its defect and zone.
 */
package ru.allevik.apartmentinspector.data

data class RoomDefectPhotoLink(
    val photoId: Long,
    val filePath: String,
    val defectId: Long,
    val zoneName: String,
    val defectDescription: String
)
