package ru.allevik.apartmentinspector.ui.objects

/** Фильтр списка объектов по папке. */
sealed interface FolderFilter {
    data object All : FolderFilter       // все объекты
    data object Unfiled : FolderFilter   // только без папки
    /**
     * Only objects assigned to the folder with this id.
     */
    data class Folder(val id: Long) : FolderFilter
}
