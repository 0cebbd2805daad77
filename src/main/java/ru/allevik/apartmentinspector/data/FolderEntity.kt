/*
 * Room row for a named folder, positioned by orderIndex, with a uniquely indexed uuid that may be
 * null.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "folders", indices = [Index("uuid", unique = true)])
data class FolderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val orderIndex: Int,
    val uuid: String? = null
)
