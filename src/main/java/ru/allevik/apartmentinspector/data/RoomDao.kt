/*
 * Room data access for the rooms table: writes are suspend calls, and reads for one object come
 * back sorted by orderIndex, either once or as a Flow that emits again when the table changes.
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
interface RoomDao {
    /**
     * With REPLACE, inserting a row whose id already exists replaces that row, and the call
     * returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(room: RoomEntity): Long

    @Update
    suspend fun update(room: RoomEntity)

    @Delete
    suspend fun delete(room: RoomEntity)

    @Query("SELECT * FROM rooms WHERE objectId = :objectId ORDER BY orderIndex ASC")
    fun observeByObject(objectId: Long): Flow<List<RoomEntity>>

    @Query("SELECT * FROM rooms WHERE objectId = :objectId ORDER BY orderIndex ASC")
    suspend fun getByObject(objectId: Long): List<RoomEntity>

    @Query("SELECT * FROM rooms WHERE id = :id")
    suspend fun getById(id: Long): RoomEntity?

    @Query("SELECT * FROM rooms WHERE id = :id")
    fun observeById(id: Long): Flow<RoomEntity?>

    /**
     * Gives the slot after the largest orderIndex: an object with no rooms gets -1 + 1 = 0, and
     * one whose maximum is 4 gets 5.
     */
    @Query("SELECT COALESCE(MAX(orderIndex), -1) + 1 FROM rooms WHERE objectId = :objectId")
    suspend fun nextOrderIndex(objectId: Long): Int
}
