/*
 * Room access to folders; observeAll emits the whole list again after each change to the table,
 * ordered by orderIndex then id.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    @Query("SELECT * FROM folders ORDER BY orderIndex ASC, id ASC")
    fun observeAll(): Flow<List<FolderEntity>>

    @Insert
    suspend fun insert(folder: FolderEntity): Long

    @Update
    suspend fun update(folder: FolderEntity)

    @Delete
    suspend fun delete(folder: FolderEntity)

    /**
     * An empty table yields 0; otherwise one past the highest orderIndex.
     */
    @Query("SELECT COALESCE(MAX(orderIndex) + 1, 0) FROM folders")
    suspend fun nextOrderIndex(): Int
}
