/*
 * Room entity for one work item in a zone's list of works; deleting the zone also deletes its
 * rows, through the cascading foreign key on zoneId. The unique index on uuid rejects two rows
 * with the same non-null uuid.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Состав работ для ЗОНЫ — привязан к зоне, а не к дефекту.
 */
@Entity(
    tableName = "zone_remedies",
    foreignKeys = [
        ForeignKey(
            entity = ZoneEntity::class,
            parentColumns = ["id"],
            childColumns = ["zoneId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("zoneId"), Index("uuid", unique = true)],
)
/**
 * Leave id at 0 on insert so that Room generates it; orderIndex sets the list position.
 */
data class ZoneRemedy(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val zoneId: Long,
    val method: String,
    val unit: String?,
    val quantity: Double?,
    val note: String?,
    val orderIndex: Int,
    val complexity: Double? = null,
    val uuid: String? = null,
)
