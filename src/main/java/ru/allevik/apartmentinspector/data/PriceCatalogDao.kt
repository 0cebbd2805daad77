package ru.allevik.apartmentinspector.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Чтение и апсерт [PriceCatalogEntry].
 */
@Dao
interface PriceCatalogDao {
    @Query("SELECT * FROM price_catalog ORDER BY id")
    fun observeAll(): Flow<List<PriceCatalogEntry>>

    @Query("SELECT * FROM price_catalog ORDER BY id")
    suspend fun getAll(): List<PriceCatalogEntry>

    /**
     * REPLACE deletes the row with a conflicting key and inserts this one, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: PriceCatalogEntry)

    /** id of the entry for (method, unit) that wins in [getAll] order, or null when there is none. */
    @Query("SELECT MAX(id) FROM price_catalog WHERE method = :method AND unit = :unit")
    suspend fun findId(method: String, unit: String): Long?
}
