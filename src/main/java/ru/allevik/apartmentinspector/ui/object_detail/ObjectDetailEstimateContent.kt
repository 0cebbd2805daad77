/*
 * A clickable card that only forwards the tap; the total itself is drawn by SmetaTotalCardContent.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Карточка итога сметы ГЭСН; нажатие открывает смету объекта. */
@Composable
internal fun ObjectDetailEstimateContent(onOpenEstimate: () -> Unit, smetaTotal: State<Double?>) {
    Card(onClick = onOpenEstimate, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        // The State object itself is passed on, so its value is read inside the card content.
        SmetaTotalCardContent(smetaTotal)
    }
}
