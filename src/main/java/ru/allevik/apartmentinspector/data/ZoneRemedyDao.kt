/*
 * Room DAO that reads, inserts, updates and deletes a zone's work rows. nextOrderIndex gives the
 * position for a new row added at the end.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ZoneRemedyDao {
    /**
     * id breaks ties between rows that share an orderIndex, so the order stays fixed.
     */
    @Query("SELECT * FROM zone_remedies WHERE zoneId = :zoneId ORDER BY orderIndex, id")
    suspend fun getByZone(zoneId: Long): List<ZoneRemedy>

    @Insert
    suspend fun insert(remedy: ZoneRemedy): Long

    @Update
    suspend fun update(remedy: ZoneRemedy)

    @Delete
    suspend fun delete(remedy: ZoneRemedy)

    /**
     * Returns the largest index plus one, or 1 for an empty zone; for example, indices 1 and 3
     * give 4.
     */
    @Query("SELECT COALESCE(MAX(orderIndex), 0) + 1 FROM zone_remedies WHERE zoneId = :zoneId")
    suspend fun nextOrderIndex(zoneId: Long): Int
}
