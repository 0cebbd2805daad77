/*
 * Stores one price index override for each code, with the time it was last updated.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "smeta_index_overrides")
data class SmetaIndexOverride(
    @PrimaryKey val code: String,
    val priceIndex: Double,
    val updatedAt: Long
)
