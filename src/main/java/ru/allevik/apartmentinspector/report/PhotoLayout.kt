package ru.allevik.apartmentinspector.report

/**
 * Макет фотоприложения (A4 книжный), в твипах (1/1440 дюйма).
 */
object PhotoLayout {
    const val COLUMNS = 2

    /** Полосы фото на странице. */
    const val ROWS_PER_PAGE = 3

    /** Фото на странице = COLUMNS × ROWS_PER_PAGE = 6. */
    const val PHOTOS_PER_PAGE = COLUMNS * ROWS_PER_PAGE

    /**
     * Photo width = (5026 − 260) × 635 = 3,026,410 EMU.
     */
    private const val CELL_PADDING_TWIPS = 260

    /** Ширина фото (~84 мм). */
    val PHOTO_WIDTH_EMU: Long = (LEFT_COLUMN_TWIPS - CELL_PADDING_TWIPS) * EMU_PER_TWIP

    /** Высота фото не больше (~65 мм). [fit] сохраняет отношение сторон. */
    val MAX_PHOTO_HEIGHT_EMU: Long = 3700 * EMU_PER_TWIP

    /**
     * 914400 EMU per inch / 1440 twips per inch = 635.
     */
    const val EMU_PER_TWIP = 635L // 914400 / 1440

    /** Книжный A4. */
    const val PAGE_WIDTH_TWIPS = 11906
    const val PAGE_HEIGHT_TWIPS = 16838
    const val MARGIN_BOTTOM_TWIPS = 1134
    const val MARGIN_TOP_TWIPS = 1134
    const val MARGIN_LEFT_TWIPS = 993
    const val MARGIN_RIGHT_TWIPS = 850

    /**
     * The page text width is 11906 − 993 − 850 = 10063, so the table leaves 10 twips spare.
     */
    const val TABLE_WIDTH_TWIPS = 1996 + 8057

    const val HEADER_RESERVE_TWIPS = 700

    const val CONTENT_HEIGHT_TWIPS = PAGE_HEIGHT_TWIPS - MARGIN_TOP_TWIPS - MARGIN_BOTTOM_TWIPS // 14570

    const val EMU_PER_INCH = 914400L

    /** Длина подписи фото, символов. */
    const val MAX_CAPTION_CHARS = 90

    const val LEFT_COLUMN_TWIPS = 5026
    const val RIGHT_COLUMN_TWIPS = TABLE_WIDTH_TWIPS - LEFT_COLUMN_TWIPS // 5027

    const val CAPTION_HEIGHT_TWIPS = 820

    /**
     * Проверка, что [ROWS_PER_PAGE] полос фото с подписями и резерв под шапку умещаются
     * в [CONTENT_HEIGHT_TWIPS].
     */
    fun pageFitsFullRows(): Boolean {
        val rowHeight = MAX_PHOTO_HEIGHT_EMU / EMU_PER_TWIP + CAPTION_HEIGHT_TWIPS
        // rowHeight = 3700 + 820 = 4520, and 700 + 3 × 4520 = 14260 ≤ 14570, so this holds.
        return HEADER_RESERVE_TWIPS + ROWS_PER_PAGE * rowHeight <= CONTENT_HEIGHT_TWIPS
    }

    /**
     * Строка подписи к фото: «Фото N. <описание>» или просто «Фото N». Описание длиннее
     * [MAX_CAPTION_CHARS] обрезается с «…».
     */
    fun caption(number: Int, description: String?): String {
        val text = description?.replace('\n', ' ')?.trim().orEmpty()
        if (text.isEmpty()) return "Фото $number"
        val tail =
            if (text.length <= MAX_CAPTION_CHARS) {
                text
            } else {
                // 89 characters plus "…" keeps the tail at 90 or fewer, and trimming can shorten
                // it further.
                text.take(MAX_CAPTION_CHARS - 1).trimEnd(' ', ',', '.', ';') + "…"
            }
        return "Фото $number. $tail"
    }

    /**
     * Размер фото в EMU: ширина [PHOTO_WIDTH_EMU], высота не больше [MAX_PHOTO_HEIGHT_EMU],
     * пропорции сохраняются.
     */
    fun fit(
        widthPx: Int,
        heightPx: Int,
    ): Size {
        if (widthPx <= 0 || heightPx <= 0) {
            // Размеры неизвестны — квадрат со стороной не больше допустимой высоты.
            return Size(MAX_PHOTO_HEIGHT_EMU, MAX_PHOTO_HEIGHT_EMU)
        }
        var width = PHOTO_WIDTH_EMU
        // Example: 4000×3000 gives height 2,269,807, which is within 2,349,500. 3000×4000 would
        // give 4,035,213, so it is capped and the width becomes 1,762,125. Integer division rounds
        // down.
        var height = width * heightPx / widthPx
        if (height > MAX_PHOTO_HEIGHT_EMU) {
            height = MAX_PHOTO_HEIGHT_EMU
            width = height * widthPx / heightPx
        }
        return Size(width, height)
    }

    data class Size(val widthEmu: Long, val heightEmu: Long)
}
