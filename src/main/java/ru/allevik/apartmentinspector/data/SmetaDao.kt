/*
 * Reads, upserts and deletes price index overrides, one for each code, in smeta_index_overrides.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SmetaDao {
    @Query("SELECT * FROM smeta_index_overrides")
    suspend fun getIndexOverrides(): List<SmetaIndexOverride>

    /**
     * REPLACE on the primary key code turns the insert into an upsert, so a later value for the
     * same code overwrites the earlier one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertIndexOverride(value: SmetaIndexOverride)

    @Query("DELETE FROM smeta_index_overrides WHERE code = :code")
    suspend fun deleteIndexOverride(code: String)
}
