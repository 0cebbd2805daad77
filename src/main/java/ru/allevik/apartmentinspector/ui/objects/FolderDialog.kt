package ru.allevik.apartmentinspector.ui.objects

import ru.allevik.apartmentinspector.data.FolderEntity

/** Состояние диалога папки; [folder] может быть null. */
internal data class FolderDialog(val folder: FolderEntity?)
