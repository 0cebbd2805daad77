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
     * Each photo is returned once, with the zone and defect of its copy [RoomPhoto.photoId]. A
     * photo without that copy has null zone, defect and defectId, and these nulls sort first.
     */
    @Query("""
        SELECT rp.*, z.name AS zoneName, d.description AS defectDescription,
               d.id AS defectId
        FROM room_photos rp
        LEFT JOIN photos p ON p.id = rp.photoId
        LEFT JOIN defect_entries d ON d.id = p.defectEntryId
        LEFT JOIN zones z ON z.id = d.zoneId
        WHERE rp.roomId = :roomId
        ORDER BY z.orderIndex ASC, z.id ASC, d.orderIndex ASC, d.id ASC, rp.orderIndex ASC, rp.id ASC
    """)
    suspend fun getByRoom(roomId: Long): List<RoomPhotoWithTarget>

    /** The links are the defect [Photo] copies in the room's zones; each is matched to its pool photo by filePath. */
    @Query("""
        SELECT p.id AS photoId, p.filePath, d.id AS defectId, z.name AS zoneName,
               d.description AS defectDescription
        FROM photos p
        JOIN defect_entries d ON d.id = p.defectEntryId
        JOIN zones z ON z.id = d.zoneId
        WHERE z.roomId = :roomId
        ORDER BY z.orderIndex ASC, z.id ASC, d.orderIndex ASC, d.id ASC, p.orderIndex ASC, p.id ASC
    """)
    suspend fun getDefectPhotoLinks(roomId: Long): List<RoomDefectPhotoLink>

    @Query("SELECT COUNT(*) FROM room_photos WHERE roomId = :roomId")
    suspend fun count(roomId: Long): Int

    /**
     * Gives 1 for an empty room, otherwise one past the maximum. Gaps are never reused.
     */
    @Query("SELECT COALESCE(MAX(orderIndex), 0) + 1 FROM room_photos WHERE roomId = :roomId")
    suspend fun nextOrderIndex(roomId: Long): Int

    /**
     * Counts matching rows across all rooms, not just one.
     */
    @Query("SELECT COUNT(*) FROM room_photos WHERE filePath = :filePath")
    suspend fun countByPath(filePath: String): Int
}
