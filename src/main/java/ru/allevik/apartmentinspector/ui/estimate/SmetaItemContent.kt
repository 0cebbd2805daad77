/*
 * Renders one estimate row for the parameter at a given list index. It reads that parameter's
 * current value from the shared UI state and shows the title and the value with its unit. When the
 * parameter maps to an estimate position, it also shows the converted quantity. The precomputed
 * cost for the parameter's key is shown on the right.
 */
package ru.allevik.apartmentinspector.ui.estimate

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.HashMap
import ru.allevik.apartmentinspector.report.smeta.SmetaParameter
import ru.allevik.apartmentinspector.report.smeta.SmetaPosition

internal class SmetaItemContent(
    private val items: List<Any>,
    private val unitByParam: Map<String, SmetaPosition>,
    private val state: State<SmetaUiState>,
    private val costByParam: HashMap<String, Double>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item at this index is not a SmetaParameter, so
        // this must only be called for parameter rows.
        val p = items[index] as SmetaParameter
        // getValue throws NoSuchElementException when the state holds no value for this key, so
        // every listed parameter needs an entry.
        val value = state.value.params.getValue(p.key)
        val position = unitByParam[p.key]
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take all the width the cost leaves, which keeps the
            // cost pinned to the right edge.
            Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                Text(text = p.title, style = MaterialTheme.typography.bodyMedium)
                val unitInfo = position?.let {
                    val factor = it.paramFactor
                    // A factor of exactly 1.0, or a missing position, adds no suffix. For example,
                    // a value of 20 with a factor of 0.5 appends " → в смете " plus number(10.0)
                    // and the position's unit.
                    if (factor == 1.0) "" else " → " +
                        "в смете " + number(factor * value) + " (${it.unit})"
                } ?: ""
                Text(
                    text = "${number(value)} ${p.unit}$unitInfo",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A key with no computed cost is shown as money(0.0).
            Text(
                text = money(costByParam[p.key] ?: 0.0),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
