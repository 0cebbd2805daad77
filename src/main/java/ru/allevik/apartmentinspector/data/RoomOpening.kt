package ru.allevik.apartmentinspector.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Openings are deleted along with their room by the cascade. The room_id index keeps that cascade
 * and the per-room queries from scanning the whole table.
 */
@Entity(
    tableName = "room_openings",
    foreignKeys = [
        ForeignKey(
            entity = RoomEntity::class,
            parentColumns = ["id"],
            childColumns = ["room_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("room_id")]
)
data class RoomOpening(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "room_id") val roomId: Long,
    val kind: String,      // "door" | "window" | "balcony"
    val area: Double,
    @ColumnInfo(name = "order_index") val orderIndex: Int,
    @ColumnInfo(name = "uuid") val uuid: String? = null
) {
    /**
     * Known values of kind. The column is a plain string, so nothing rejects other values.
     */
    companion object {
        const val KIND_DOOR = "door"
        const val KIND_WINDOW = "window"
        const val KIND_BALCONY = "balcony"
    }
}
