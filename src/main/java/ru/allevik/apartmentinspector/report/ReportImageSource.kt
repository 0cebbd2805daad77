package ru.allevik.apartmentinspector.report

import java.io.OutputStream

/** Источник фото для отчёта. */
interface ReportImageSource {
    /** Размер фото как оно показывается (с учётом EXIF-поворота); null — файла нет или он не читается. */
    fun displaySize(filePath: String): Pair<Int, Int>?

    /** Пишет фото в [out] как JPEG, не закрывая поток; бросает исключение, если фото не читается. */
    fun writeJpeg(filePath: String, out: OutputStream)
}
