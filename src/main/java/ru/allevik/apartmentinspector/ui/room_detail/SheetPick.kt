package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.DefectCatalogItem

/**
 * existingId, item and custom each default to null.
 */
internal data class SheetPick(
    val key: String,
    val zoneName: String,
    val label: String,
    val existingId: Long? = null,
    val item: DefectCatalogItem? = null,
    val custom: DefectTarget.Custom? = null,
)
