package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.DefectCatalogItem

/** Куда относится фото — к дефекту из каталога, пользовательскому или существующему. */
sealed interface DefectTarget {
    data class FromCatalog(val item: DefectCatalogItem, val value: String?) : DefectTarget
    /**
     * User-written defect outside the catalog; normReference may be null.
     */
    data class Custom(val description: String, val normReference: String?) : DefectTarget
    data class Existing(val defectId: Long) : DefectTarget
}
