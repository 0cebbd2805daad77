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
    @Query("SELECT * FROM price_catalog ORDER BY sortIndex")
    fun observeAll(): Flow<List<PriceCatalogEntry>>

    @Query("SELECT * FROM price_catalog ORDER BY sortIndex")
    suspend fun getAll(): List<PriceCatalogEntry>

    /**
     * REPLACE deletes the row with a conflicting key and inserts this one, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: PriceCatalogEntry)
}
