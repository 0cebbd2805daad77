package ru.allevik.apartmentinspector.ui.objects

/**
 * take(60) truncates instead of rejecting, so longer input keeps its first 60 characters.
 */
private class NameInputChange(
    private val name: androidx.compose.runtime.MutableState<kotlin.String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        // Folder names are capped at 60 characters.
        ru.allevik.apartmentinspector.ui.objects.`FolderNameDialog$lambda$72`(name, text.take(60))
    }
}
