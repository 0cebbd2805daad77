package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState

/**
 * take(60) truncates instead of rejecting, so longer input keeps its first 60 characters.
 */
internal class NameInputChange(
    private val name: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Folder names are capped at 60 characters.
        name.value = text.take(60)
    }
}
