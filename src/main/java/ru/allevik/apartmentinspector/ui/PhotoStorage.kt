package ru.allevik.apartmentinspector.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Фото: хранение в папке приложения, FileProvider для камеры,
 * отрезка геометки и загрузки тестового набора.
 */
object PhotoStorage {

    private val LOCATION_TAGS = listOf(
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD, ExifInterface.TAG_GPS_AREA_INFORMATION
    )

    private fun photosDir(context: Context): File =
        File(context.getExternalFilesDir(null), "photos").apply { mkdirs() }

    /** Удаляет из EXIF все GPS-теги; ошибки игнорируются. */
    fun stripLocation(file: File) {
        runCatching {
            val exif = ExifInterface(file.absolutePath)
            // Setting a tag to null removes it; saveAttributes rewrites the file. Any failure is
            // swallowed, and the file then keeps its geotag.
            LOCATION_TAGS.forEach { exif.setAttribute(it, null) }
            exif.saveAttributes()
        }
    }

    /** Создаёт файл под камеру и возвращает (файл, Uri для FileProvider). */
    fun newCameraFile(context: Context): Pair<File, Uri> {
        val file = File(photosDir(context), "IMG_${System.currentTimeMillis()}.jpg")
        // The authority must match a declared FileProvider, or getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        return file to uri
    }

    /**
     * Копирует фото по Uri в хранилище приложения,
     * перекодирует в JPEG (EXIF вместе с геометкой отбрасывается, поворот из EXIF
     * применяется к самому изображению).
     */
    fun copyFromUri(context: Context, source: Uri): File? {
        val bitmap = try {
            // Gives null when the stream cannot be opened or the data is not a decodable image.
            context.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return null
        val degrees = runCatching {
            context.contentResolver.openInputStream(source)?.use { ExifInterface(it).rotationDegrees }
        }.getOrNull() ?: 0
        val upright = if (degrees == 0) bitmap else Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true
        )
        // A unique name: several photos of one pick can be copied within the same millisecond.
        val dest = File.createTempFile("IMG_${System.currentTimeMillis()}_", ".jpg", photosDir(context))
        return try {
            // Re-encoding writes no EXIF, so the geotag is dropped without calling stripLocation.
            FileOutputStream(dest).use { upright.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            if (upright !== bitmap) upright.recycle()
            bitmap.recycle()
            dest
        } catch (e: Exception) {
            dest.delete()
            null
        }
    }

    private fun testPhotosDir(context: Context): File =
        File(context.getExternalFilesDir(null), "test_photo_pool").apply { mkdirs() }

    /**
     * Сохраняет выбранные файлы в пул тестовых фото. Возвращает число скопированных.
     */
    fun importTestPhotos(context: Context, sources: List<Uri>): Int {
        var n = 0
        for (src in sources) {
            val bmp = try {
                context.contentResolver.openInputStream(src)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            } ?: continue
            // The $n suffix keeps names distinct within one import even when several files land in
            // the same millisecond.
            val dest = File(testPhotosDir(context), "TEST_${System.currentTimeMillis()}_$n.jpg")
            // Unlike copyFromUri, write errors here are not caught and end the whole import.
            FileOutputStream(dest).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            bmp.recycle()
            n++
        }
        return n
    }

    /** Список фото пула тестовых фото. */
    fun listTestPhotos(context: Context): List<File> =
        testPhotosDir(context).listFiles()?.toList() ?: emptyList()
}
