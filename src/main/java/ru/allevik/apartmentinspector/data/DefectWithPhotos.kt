package ru.allevik.apartmentinspector.data

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Photos are matched where their defectEntryId equals this defect's id.
 */
data class DefectWithPhotos(
    @Embedded val defect: DefectEntry,
    @Relation(parentColumn = "id", entityColumn = "defectEntryId")
    val photos: List<Photo>
)
