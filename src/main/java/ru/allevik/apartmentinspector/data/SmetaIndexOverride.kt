package ru.allevik.apartmentinspector.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per code, because code is the primary key.
 */
@Entity(tableName = "smeta_index_overrides")
data class SmetaIndexOverride(
    @PrimaryKey val code: String,
    @ColumnInfo(name = "price_index") val priceIndex: Double,
    @ColumnInfo(name = "updated_at") val updatedAt: Long
)
