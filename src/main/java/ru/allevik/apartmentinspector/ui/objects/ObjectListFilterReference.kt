package ru.allevik.apartmentinspector.ui.objects

/**
 * Passes the chosen folder filter to the view model unchanged.
 */
internal class ObjectListFilterReference(
    private val viewModel: ObjectListViewModel
) : (FolderFilter) -> Unit
{
    override fun invoke(p0: FolderFilter)
    {
        viewModel.setFilter(p0)
    }
}
