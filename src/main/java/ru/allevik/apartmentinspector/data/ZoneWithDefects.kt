package ru.allevik.apartmentinspector.data

import androidx.room.Embedded
import androidx.room.Relation

/** Зона со всеми её дефектами и их фотографиями, плюс состав работ самой зоны. */
data class ZoneWithDefects(
    @Embedded val zone: ZoneEntity,
    @Relation(entity = DefectEntry::class, parentColumn = "id", entityColumn = "zoneId")
    val defects: List<DefectWithPhotos>,
    @Relation(parentColumn = "id", entityColumn = "zoneId")
    val remedies: List<ZoneRemedy>,
)
