/*
 * Forwards a chosen folder filter straight to the view model's setFilter.
 */
package ru.allevik.apartmentinspector.ui.objects

internal class SelectFolderFilterAction(
    private val viewModel: ObjectListViewModel
) : (FolderFilter) -> Unit
{
    override fun invoke(filter: FolderFilter)
    {
        viewModel.setFilter(filter)
    }
}
