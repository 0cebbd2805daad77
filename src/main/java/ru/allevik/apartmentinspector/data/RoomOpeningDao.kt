/*
 * Room data access for the room_openings table: writes single openings, reads one room's openings
 * in display order as a live Flow or a one-off list, and gives the next orderIndex for appending.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RoomOpeningDao {
    /**
     * REPLACE makes a row with the same id or uuid overwrite the existing one; the returned value
     * is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(opening: RoomOpening): Long

    @Update
    suspend fun update(opening: RoomOpening)

    @Delete
    suspend fun delete(opening: RoomOpening)

    /**
     * id breaks ties between equal orderIndex values, so the order stays stable.
     */
    @Query("SELECT * FROM room_openings WHERE roomId = :roomId ORDER BY orderIndex ASC, id ASC")
    fun observeByRoom(roomId: Long): Flow<List<RoomOpening>>

    /**
     * A one-off read in the same order as observeByRoom.
     */
    @Query("SELECT * FROM room_openings WHERE roomId = :roomId ORDER BY orderIndex ASC, id ASC")
    suspend fun getByRoom(roomId: Long): List<RoomOpening>

    /**
     * A room with no openings gets 1 because MAX is NULL; if the highest orderIndex is 3, it gets
     * 4.
     */
    @Query("SELECT COALESCE(MAX(orderIndex), 0) + 1 FROM room_openings WHERE roomId = :roomId")
    suspend fun nextOrderIndex(roomId: Long): Int
}
