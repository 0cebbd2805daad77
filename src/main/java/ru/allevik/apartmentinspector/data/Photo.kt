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
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("defectEntryId"), Index("uuid", unique = true)],
)
/**
 * Deleting a DefectEntry also deletes its photos through the cascade; their files stay on disk.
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
