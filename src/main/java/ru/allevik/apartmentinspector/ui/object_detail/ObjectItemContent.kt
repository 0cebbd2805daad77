/*
 * Renders the inspected object's header as a full-width card with the theme's primary container
 * color, placed inside a lazy list item. The nullable loaded object is read from State, and the
 * card body is delegated to ObjectCardContent together with the shared flag that opens the edit
 * dialog.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.allevik.apartmentinspector.data.InspectionObject

// Header card of the object; nothing is shown until the object is loaded.
@Composable
internal fun LazyItemScope.ObjectItemContent(obj: State<InspectionObject?>, showEditDialog: MutableState<Boolean>) {
    // Reading obj.value here subscribes this item to the state, so the card appears and recomposes
    // when the object changes. The lambda parameter shadows the State argument.
    obj.value?.let { obj ->
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        ) { ObjectCardContent(showEditDialog, obj) }
    }
}
