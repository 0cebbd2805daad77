package ru.allevik.apartmentinspector.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Фотография дефекта.
 */
@Entity(
    tableName = "photos",
    foreignKeys = [
        ForeignKey(
            entity = DefectEntry::class,
            parentColumns = ["id"],
            childColumns = ["defectEntryId"],
            onDelete = ForeignKey.NO_ACTION,
        ),
    ],
    indices = [Index("defectEntryId")],
)
/**
 * With NO_ACTION, deleting a DefectEntry that still has photos fails while foreign keys are
 * enforced, so its photos must be deleted first.
 */
data class Photo(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val defectEntryId: Long,
    val filePath: String,
    val caption: String?,
    val createdAt: Long,
    val orderIndex: Int,
    /**
     * Стабильный идентификатор фото; может отсутствовать.
     */
    val uuid: String? = null,
)
