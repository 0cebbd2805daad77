/*
 * Renders, inside a lazy list item, a top-aligned column of two text buttons whose only effect is
 * to set a shared Boolean state to true, one for the add-zone dialog and one for the remedy zone
 * picker. The buttons never set either flag back to false.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
internal fun LazyItemScope.ZoneItemContent(
    showAddZoneDialog: MutableState<Boolean>,
    showRemedyZonePicker: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(
            onClick = {
                showAddZoneDialog.value = true
            },
        ) {
            // Both labels come from helpers below that return fixed Russian strings.
            Text(
                text = addZoneLabel(),
            )
        }
        TextButton(
            onClick = {
                showRemedyZonePicker.value = true
            },
        ) { Text(text = addRemedyLabel()) }
    }
}

/** Подпись кнопки добавления раздела. */
internal fun addZoneLabel(): String = "Добавить раздел"

/** Подпись кнопки добавления работ в раздел. */
internal fun addRemedyLabel(): String = "Добавить работы"
