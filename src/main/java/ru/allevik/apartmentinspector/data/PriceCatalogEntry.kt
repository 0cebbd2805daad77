package ru.allevik.apartmentinspector.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Позиция общего каталога расценок (справочник «способ → цена за единицу»).
 */
@Entity(tableName = "price_catalog")
data class PriceCatalogEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val method: String,
    val unit: String,
    val unitPrice: Double,
    /** Категория работ. */
    val category: String = "",
    val updatedAt: Long = 0,
)
