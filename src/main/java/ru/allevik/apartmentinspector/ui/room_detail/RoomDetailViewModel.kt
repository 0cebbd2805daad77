package ru.allevik.apartmentinspector.ui.room_detail

/**
 * Per-defect cap passed to the repository and quoted in messages.
 */
const val MAX_PHOTOS_PER_DEFECT = 6
const val MAX_ROOM_PHOTOS = 20
