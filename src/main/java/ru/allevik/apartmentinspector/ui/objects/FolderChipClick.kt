package ru.allevik.apartmentinspector.ui.objects

import ru.allevik.apartmentinspector.data.FolderEntity

/**
 * Нажатие на чип папки: невыбранный чип выбирает папку фильтром, выбранный открывает её диалог.
 */
internal class FolderChipClick(
    private val selected: Boolean,
    private val onEdit: (FolderEntity) -> Unit,
    private val folder: FolderEntity,
    private val onSelect: (FolderFilter) -> Unit
) : () -> Unit
{
    override fun invoke()
    {
        if (selected) onEdit(folder) else onSelect(FolderFilter.Folder(folder.id))
    }
}
