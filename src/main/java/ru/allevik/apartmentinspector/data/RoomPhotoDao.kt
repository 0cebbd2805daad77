package ru.allevik.apartmentinspector.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface RoomPhotoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(photo: RoomPhoto): Long

    @Update
    suspend fun update(photo: RoomPhoto)

    @Delete
    suspend fun delete(photo: RoomPhoto)

    /**
     * A photo linked to several defects is returned once per link. An unlinked photo is returned
     * once with null zone, defect and defectId, and these nulls sort first in ascending order.
     */
    @Query("""
        SELECT rp.*, z.name AS zoneName, d.description AS defectDescription,
               rpd.defect_id AS defectId
        FROM room_photos rp
        LEFT JOIN room_photo_defects rpd ON rpd.room_photo_id = rp.id
        LEFT JOIN defects d ON d.id = rpd.defect_id
        LEFT JOIN zones z ON z.id = d.zone_id
        WHERE rp.room_id = :roomId
        ORDER BY z.order_index ASC, z.id ASC, d.order_index ASC, d.id ASC, rp.order_index ASC, rp.id ASC
    """)
    suspend fun getByRoom(roomId: Long): List<RoomPhotoWithTarget>

    @Query("""
        SELECT room_photo_id, defect_id
        FROM room_photo_defects
        WHERE room_id = :roomId
        ORDER BY room_photo_id ASC, defect_id ASC
    """)
    suspend fun getDefectPhotoLinks(roomId: Long): List<RoomDefectPhotoLink>

    @Query("SELECT COUNT(*) FROM room_photos WHERE room_id = :roomId")
    suspend fun count(roomId: Long): Int

    /**
     * Gives 1 for an empty room, otherwise one past the maximum. Gaps are never reused.
     */
    @Query("SELECT COALESCE(MAX(order_index), 0) + 1 FROM room_photos WHERE room_id = :roomId")
    suspend fun nextOrderIndex(roomId: Long): Int

    /**
     * Counts matching rows across all rooms, not just one.
     */
    @Query("SELECT COUNT(*) FROM room_photos WHERE file_path = :filePath")
    suspend fun countByPath(filePath: String): Int
}
