/*
 * Draws the estimate summary row: an icon beside a title and a line showing either the formatted
 * total or a hint that nothing has been calculated yet.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.allevik.apartmentinspector.ui.estimate.money

@Composable
internal fun ColumnScope.SmetaTotalCardContent(smetaTotal: State<Double?>) {
    Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // With a null contentDescription, accessibility services treat the icon as decorative, and
        // the title text carries the meaning.
        Icon(Icons.Default.RequestQuote, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        // Here weight(1f) comes from the Row scope and gives the text column all the width left
        // after the icon.
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text("Смета ГЭСН", style = MaterialTheme.typography.titleMedium)
            // A missing or non-positive total shows the placeholder hint.
            val txt = smetaTotal.value?.takeIf { it > 0.0 }?.let { "Сметная стоимость с НДС: ${money(it)}" }
                ?: "Пока пусто — объёмы считаются из параметров комнат и дефектов"
            // For example, null or 0.0 yields the hint, while 1500.0 yields the cost line built
            // with money(1500.0).
            Text(txt, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
