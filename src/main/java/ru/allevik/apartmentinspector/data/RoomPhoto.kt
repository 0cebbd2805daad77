package ru.allevik.apartmentinspector.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Rows vanish with their room, but deleting a Photo only clears photo_id, so the row keeps its
 * file_path.
 */
@Entity(
    tableName = "room_photos",
    foreignKeys = [
        ForeignKey(
            entity = RoomEntity::class,
            parentColumns = ["id"],
            childColumns = ["room_id"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = Photo::class,
            parentColumns = ["id"],
            childColumns = ["photo_id"],
            onDelete = ForeignKey.SET_NULL
        )
    ],
    indices = [Index("room_id"), Index("photo_id")]
)
/**
 * photoId must stay nullable so that SET_NULL can clear it.
 */
data class RoomPhoto(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "room_id") val roomId: Long,
    @ColumnInfo(name = "file_path") val filePath: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "order_index") val orderIndex: Int,
    @ColumnInfo(name = "photo_id") val photoId: Long? = null,
    @ColumnInfo(name = "uuid") val uuid: String? = null
)
