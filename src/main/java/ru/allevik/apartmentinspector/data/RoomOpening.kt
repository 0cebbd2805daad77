package ru.allevik.apartmentinspector.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Openings are deleted along with their room by the cascade. The roomId index keeps that cascade
 * and the per-room queries from scanning the whole table.
 */
@Entity(
    tableName = "room_openings",
    foreignKeys = [
        ForeignKey(
            entity = RoomEntity::class,
            parentColumns = ["id"],
            childColumns = ["roomId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("roomId"), Index("uuid", unique = true)]
)
data class RoomOpening(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val roomId: Long,
    val kind: String,      // "door" | "window" | "balcony"
    val area: Double,
    val orderIndex: Int,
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
