/*
 * Room row for one defect within a zone; deleting the parent zone row deletes its defects through
 * the cascade.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SQLite treats nulls as distinct, so the unique uuid index admits any number of rows without a
 * uuid.
 */
@Entity(
    tableName = "defect_entries",
    foreignKeys = [
        ForeignKey(
            entity = ZoneEntity::class,
            parentColumns = ["id"],
            childColumns = ["zoneId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("zoneId"), Index("uuid", unique = true)]
)
data class DefectEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val zoneId: Long,
    val number: Int?,
    val description: String,
    val normReference: String?,
    val orderIndex: Int,           // sort order within zone
    val uuid: String? = null
)
