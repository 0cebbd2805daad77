/*
 * Defines the Room table row for a photo of a whole room, with its file path, creation time,
 * position and optional links.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Rows vanish with their room, but deleting a Photo only clears photoId, so the row keeps its
 * filePath.
 */
@Entity(
    tableName = "room_photos",
    foreignKeys = [
        ForeignKey(
            entity = RoomEntity::class,
            parentColumns = ["id"],
            childColumns = ["roomId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = Photo::class,
            parentColumns = ["id"],
            childColumns = ["photoId"],
            onDelete = ForeignKey.SET_NULL
        )
    ],
    indices = [Index("roomId"), Index("photoId"), Index("uuid", unique = true)]
)
/**
 * photoId is null when no Photo is linked or when the linked Photo was deleted. Several rows may
 * have a null uuid, because SQLite unique indexes treat NULLs as distinct.
 */
data class RoomPhoto(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val roomId: Long,
    val filePath: String,
    val createdAt: Long,
    val orderIndex: Int,
    val photoId: Long? = null,
    @ColumnInfo(name = "uuid") val uuid: String? = null
)
