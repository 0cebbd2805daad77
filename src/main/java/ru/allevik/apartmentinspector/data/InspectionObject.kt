/*
 * Room row for one inspected object with client and address details, optionally placed in a
 * folder.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * folderId has no foreign key, so deleting a folder leaves it set; the index only speeds lookups
 * by folder.
 */
@Entity(tableName = "objects", indices = [Index("folderId"), Index("uuid", unique = true)])
data class InspectionObject(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val address: String,
    val clientName: String?,
    val inspectionDate: Long,
    val createdAt: Long,
    val clientPassport: String? = null,
    val zaklStreetAddress: String? = null,
    val zaklHouseNumber: String? = null,
    val zaklApartmentNumber: String? = null,
    val clientEmail: String? = null,
    val folderId: Long? = null,
    val createdBy: String? = null,
    val flooded: Boolean = false,
    val uuid: String? = null
)
