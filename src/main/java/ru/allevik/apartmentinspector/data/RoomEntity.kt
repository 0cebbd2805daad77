/*
 * Defines the Room table "rooms", one row per room of an inspection object, tied by objectId to
 * InspectionObject so that deleting an object also deletes its rooms. The objectId index serves
 * per-object lookups, and the unique uuid index rejects two rooms with the same non-null uuid,
 * though several rows may leave it null.
 */
package ru.allevik.apartmentinspector.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Помещение объекта: размеры, площади проёмов, число дверей и окон, сантехники,
 * светильников и розеток. Незаполненные поля равны null.
 */
@Entity(
    tableName = "rooms",
    foreignKeys = [
        ForeignKey(
            entity = InspectionObject::class,
            parentColumns = ["id"],
            childColumns = ["objectId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("objectId"), Index("uuid", unique = true)],
)
/**
 * With id left at 0, Room assigns a new key on insert. The column default of 0 on customOpenings
 * makes rows that lack a value read as false.
 */
data class RoomEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val objectId: Long,
    val name: String,
    val orderIndex: Int,
    val perimeter: Double? = null,
    val area: Double? = null,
    val height: Double? = null,
    val doorOpeningArea: Double? = null,
    val windowOpeningArea: Double? = null,
    val doorCount: Int? = null,
    val windowCount: Int? = null,
    val bathCount: Int? = null,
    val sinkCount: Int? = null,
    val toiletCount: Int? = null,
    val mixerCount: Int? = null,
    val lampCount: Int? = null,
    val socketCount: Int? = null,
    @ColumnInfo(defaultValue = "0") val customOpenings: Boolean = false,
    /** Размеры двери. */
    val doorWidth: Double? = null,
    val doorHeight: Double? = null,
    /** Размеры окна. */
    val windowWidth: Double? = null,
    val windowHeight: Double? = null,
    /** Стабильный идентификатор помещения. */
    val uuid: String? = null,
)
