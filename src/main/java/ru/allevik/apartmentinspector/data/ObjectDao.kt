/*
 * Room access to the objects table: observeAll and observeById return flows that emit again when
 * the table changes, with the list sorted by createdAt, newest first, while the suspend methods
 * read, insert (returning the new row id), update and delete single rows.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ObjectDao {
    @Query("SELECT * FROM objects ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<InspectionObject>>

    @Query("SELECT * FROM objects WHERE id = :id")
    fun observeById(id: Long): Flow<InspectionObject?>

    @Query("SELECT * FROM objects WHERE id = :id")
    suspend fun getById(id: Long): InspectionObject?

    @Insert
    suspend fun insert(obj: InspectionObject): Long

    @Update
    suspend fun update(obj: InspectionObject)

    @Delete
    suspend fun delete(obj: InspectionObject)

    /**
     * A null folderId writes NULL; an objectId with no matching row changes nothing.
     */
    @Query("UPDATE objects SET folderId = :folderId WHERE id = :objectId")
    suspend fun moveToFolder(objectId: Long, folderId: Long?)
}
