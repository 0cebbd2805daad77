/*
 * A result row of RoomPhotoDao.getByRoom: a room photo with its linked zone and defect.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Embedded

data class RoomPhotoWithTarget(
    @Embedded val photo: RoomPhoto,
    val zoneName: String?,
    val defectDescription: String?,
    val defectId: Long?
)
