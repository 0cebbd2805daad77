/*
 * Reads the name state when invoked, not when built, and passes that current text to onSave.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.runtime.MutableState

internal class SaveFolderNameAction(
    private val onSave: (String) -> Unit,
    private val name: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onSave(name.value)
    }
}
