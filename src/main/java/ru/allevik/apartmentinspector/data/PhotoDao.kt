package ru.allevik.apartmentinspector.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PhotoDao {
    /**
     * Keep id at 0 so the key is generated; returns the new row id.
     */
    @Insert
    suspend fun insert(photo: Photo): Long

    /**
     * Matches by id; a row already gone changes nothing.
     */
    @Delete
    suspend fun delete(photo: Photo)

    /** Следующий orderIndex: на единицу больше последнего или 0, если у дефекта ещё нет фото. */
    @Query("SELECT COALESCE(MAX(orderIndex), -1) + 1 FROM photos WHERE defectEntryId = :defectEntryId")
    suspend fun nextOrderIndex(defectEntryId: Long): Int

    @Query("SELECT * FROM photos WHERE defectEntryId = :defectEntryId ORDER BY orderIndex ASC")
    suspend fun getByDefect(defectEntryId: Long): List<Photo>

    /** Сколько фото ссылаются на путь. */
    @Query("SELECT COUNT(*) FROM photos WHERE filePath = :filePath")
    suspend fun countByPath(filePath: String): Int

    /**
     * Null lets callers skip a copy that was already deleted.
     */
    @Query("SELECT * FROM photos WHERE id = :id")
    suspend fun getById(id: Long): Photo?
}
