package ru.allevik.apartmentinspector.ui.estimate

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import java.util.HashMap
import ru.allevik.apartmentinspector.R
import ru.allevik.apartmentinspector.report.smeta.SmetaModel
import ru.allevik.apartmentinspector.report.smeta.SmetaParameter
import ru.allevik.apartmentinspector.report.smeta.SmetaPosition
import ru.allevik.apartmentinspector.report.smeta.SmetaResult

/**
 * Items of the lazy smeta list: a fixed head (summary, empty-state hint), then a header plus
 * lazily-composed rows per section that has used parameters, an optional warning about skipped
 * positions and a closing note.
 *
 * The state is passed as the whole State object so it is read inside the item scopes.
 */
internal class SmetaLazyColumnContent(
    private val model: SmetaModel,
    private val result: SmetaResult,
    private val state: State<SmetaViewModel.State>,
    private val sectionTotals: Map<String, Double>,
    private val unitByParam: Map<String, SmetaPosition>,
    private val costByParam: HashMap<String, Double>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { SmetaSummary(result, model) }
        // Checking loaded keeps the hint hidden while params is still empty only because loading
        // has not finished.
        if (state.value.loaded && state.value.params.isEmpty()) {
            lazyColumn.item { Text("Введите объёмы в плавающей кнопке справа снизу, чтобы рассчитать смету.") }
        }
        // groupBy keeps sections in order of first appearance and parameters in
        // their model order, so the list follows the model.
        model.parameters.groupBy { it.section }.forEach { (section, sectionParams) ->
            // only parameters with a positive entered volume are listed
            val used = sectionParams.filter { (state.value.params[it.key] ?: 0.0) > 0.0 }
            // A section with no positive volume gets neither header nor rows;
            // return@forEach skips just this section.
            if (used.isEmpty()) return@forEach
            // Lazy list keys must be unique across the whole list; the prefix
            // keeps header keys apart from the parameter-key row keys.
            lazyColumn.item(key = "header_$section") {
                SmetaSectionHeader(section, sectionTotals)
            }
            // Rows are keyed by parameter key, so a row's state follows its
            // parameter when others appear or vanish.
            lazyColumn.items(
                count = used.size,
                key = SmetaItemKey({ (it as SmetaParameter).key }, used),
                contentType = SmetaItemContentType({ "param" }, used),
            ) { index ->
                SmetaItemContent(used, unitByParam, state, costByParam)(this, index)
            }
        }
        if (state.value.skipped.isNotEmpty()) {
            lazyColumn.item { SmetaSkippedWarning(state) }
        }
        lazyColumn.item { Text(stringResource(R.string.smeta_disclaimer)) }
    }
}
