/*
 * Defines the zones table: each zone row belongs to one room through roomId, and deleting that
 * room deletes its zones by cascade.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Зона внутри комнаты.
 * [uuid] — переносимый между устройствами идентификатор для синхронизации.
 */
@Entity(
    tableName = "zones",
    foreignKeys = [
        ForeignKey(
            entity = RoomEntity::class,
            parentColumns = ["id"],
            childColumns = ["roomId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("roomId"), Index("uuid", unique = true)],
)
/**
 * uuid defaults to null; after insert, the trigger from SyncSchema.install fills it, and the
 * unique index rejects a repeated value.
 */
data class ZoneEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val roomId: Long,
    val name: String,
    val orderIndex: Int,
    val uuid: String? = null,
)
