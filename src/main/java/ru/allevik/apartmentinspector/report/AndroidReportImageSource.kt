package ru.allevik.apartmentinspector.report

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.OutputStream
import kotlin.math.max

/**
 * Android-реализация [ReportImageSource]: BitmapFactory + сжатие + EXIF-ориентация.
 *
 * Память: ДВА прохода. Первый ([BitmapFactory.Options.inJustDecodeBounds]) читает
 * только заголовок и даёт исходные размеры; по ним считаем [BitmapFactory.Options.inSampleSize] —
 * целую степень двойки, при которой декод сразу выдаёт пиксели уже близко к целевому размеру,
 * не выделяя столько памяти, сколько потребовал бы полноразмерный битмап. Второй проход даёт
 * этот уменьшенный битмап, дальше — точная подгонка по длинной стороне, поворот по EXIF и JPEG.
 */
object AndroidReportImageSource : ReportImageSource {
    private const val MAX_LONG_SIDE_PX = 1600
    private const val JPEG_QUALITY = 85

    override fun displaySize(filePath: String): Pair<Int, Int>? {
        if (!File(filePath).exists()) return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(filePath, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        // EXIF 90 or 270 means the picture shows on its side, so width and height are swapped to
        // match what is displayed.
        return if (rotationDegrees(filePath) % 180 != 0) {
            opts.outHeight to opts.outWidth
        } else {
            opts.outWidth to opts.outHeight
        }
    }

    override fun writeJpeg(filePath: String, out: OutputStream) {
        // Проход 1: только размеры. inJustDecodeBounds не выделяет под пиксели вообще.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(filePath, bounds)

        // Шаг 2: наибольшая степень двойки, при которой длинная сторона после декода остаётся ≥ цели;
        // точная подгонка и поворот — ниже, уже на уменьшенном битмапе.
        val longSide = max(bounds.outWidth, bounds.outHeight)
        var sampleSize = 1
        // Example: long side 6000 gives 6000/2 = 3000 ≥ 1600, so the size becomes 2; then 6000/4 =
        // 1500 < 1600 stops it, and the decode gives about 3000 px. If the header could not be
        // read, the long side is 0 and the size stays 1.
        while (longSide / (sampleSize * 2) >= MAX_LONG_SIDE_PX) sampleSize *= 2

        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val uncapped =
            BitmapFactory.decodeFile(filePath, decodeOpts)
                ?: throw IllegalStateException("Не удалось прочитать фото: $filePath")
        val uncappedLong = max(uncapped.width, uncapped.height)
        val scale =
            if (uncappedLong > MAX_LONG_SIDE_PX) MAX_LONG_SIDE_PX.toFloat() / uncappedLong else 1f
        val rotation = rotationDegrees(filePath)

        val result =
            if (scale == 1f && rotation == 0) {
                uncapped
            } else {
                val m =
                    Matrix().apply {
                        // Scaling comes before rotation. createBitmap sizes its output to the
                        // transformed bounds.
                        postScale(scale, scale)
                        postRotate(rotation.toFloat())
                    }
                // «true» в конце — сглаживание при масштабировании, чтобы не появлялись лесенки.
                Bitmap.createBitmap(uncapped, 0, 0, uncapped.width, uncapped.height, m, true)
            }

        try {
            result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        } finally {
            // The check keeps the same bitmap from being recycled twice when no transform was
            // needed.
            if (result !== uncapped) result.recycle()
            uncapped.recycle()
        }
    }

    private fun rotationDegrees(filePath: String): Int =
        try {
            when (ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
                // For the mirrored orientations, only the rotation is applied and the mirroring is
                // ignored.
                ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
                else -> 0
            }
        } catch (_: Exception) {
            // Missing or unreadable EXIF counts as no rotation.
            0
        }
}
