/*
 * Room DAO for the zones of a room: lists them by orderIndex, looks one up by exact name, and
 * inserts, updates or deletes single rows.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ZoneDao {

    @Query("SELECT * FROM zones WHERE roomId = :roomId ORDER BY orderIndex")
    suspend fun getByRoom(roomId: Long): List<ZoneEntity>

    /**
     * Returns null when no zone matches; with duplicate names in a room, LIMIT 1 returns one of
     * them in no defined order.
     */
    @Query("SELECT * FROM zones WHERE roomId = :roomId AND name = :name LIMIT 1")
    suspend fun findByName(roomId: Long, name: String): ZoneEntity?

    @Insert
    suspend fun insert(zone: ZoneEntity): Long

    @Update
    suspend fun update(zone: ZoneEntity)

    @Delete
    suspend fun delete(zone: ZoneEntity)

    /** Следующий свободный orderIndex (новая зона встаёт в конец комнаты). */
    @Query("SELECT COALESCE(MAX(orderIndex), -1) + 1 FROM zones WHERE roomId = :roomId")
    suspend fun nextOrderIndex(roomId: Long): Int
}
