/*
 * Room queries for defects of one zone: reading in display order, finding the next free
 * orderIndex, and matching an entry by exact description.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface DefectEntryDao {
    @Query("SELECT * FROM defect_entries WHERE zoneId = :zoneId ORDER BY orderIndex ASC, number ASC")
    suspend fun getByZone(zoneId: Long): List<DefectEntry>

    @Insert
    suspend fun insert(defect: DefectEntry): Long

    /**
     * For an empty zone MAX is null, so the result is 0; indices 0, 1, 4 give 5.
     */
    @Query("SELECT COALESCE(MAX(orderIndex) + 1, 0) FROM defect_entries WHERE zoneId = :zoneId")
    suspend fun nextOrderIndex(zoneId: Long): Int

    @Query("SELECT * FROM defect_entries WHERE zoneId = :zoneId AND description = :description LIMIT 1")
    suspend fun findSame(zoneId: Long, description: String): DefectEntry?

    @Delete
    suspend fun delete(defect: DefectEntry)
}
