/*
 * One-argument callback that stores the given remedy in a shared nullable state, replacing any
 * remedy stored before.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.runtime.MutableState
import ru.allevik.apartmentinspector.data.ZoneRemedy

internal class EditRemedyHandler(
    private val editRemedy: MutableState<ZoneRemedy?>,
) : (ZoneRemedy) -> Unit {
    override fun invoke(remedy: ZoneRemedy) {
        editRemedy.value = remedy
    }
}
