/*
 * Draws one filter chip for the folder at a given index in items. The chip counts as selected when
 * the current filter equals a Folder filter built from that folder's id. The click action, label
 * and trailing icon are all driven by that selection state, the edit and select callbacks, and the
 * counts map.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import ru.allevik.apartmentinspector.data.FolderEntity

internal class FolderBarItem(
    private val items: List<FolderEntity>,
    private val filter: FolderFilter,
    private val onEdit: (FolderEntity) -> Unit,
    private val onSelect: (FolderFilter) -> Unit,
    private val counts: Map<Long, Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this access throws.
        val f = items[index]
        val selected = filter == FolderFilter.Folder(f.id)
        // The trailing icon is only shown on the selected chip.
        FilterChip(
            selected = selected,
            onClick = FolderChipClick(selected, onEdit, f, onSelect),
            label = FolderChipLabel(f, counts),
            leadingIcon = folderChipLeadingIcon,
            trailingIcon = if (selected) folderChipTrailingIcon else null,
        )
    }
}
