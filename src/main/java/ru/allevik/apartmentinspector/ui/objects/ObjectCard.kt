/*
 * Draws one object card that slides left under a horizontal drag to uncover move and delete
 * buttons behind it. A single Animatable holds the slide distance in pixels. Drag deltas snap it
 * through snapSwipeOffset, release animates it to fully open or closed, and tapping an uncovered
 * button snaps it back to zero. The card body lists the title, address and client, then one joined
 * line of date and folder, skipping any part that is empty.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.allevik.apartmentinspector.data.InspectionObject

/**
 * Карточка объекта. Сдвиг влево открывает действия «переместить в папку» и «удалить».
 */
@Composable
internal fun ObjectCard(
    obj: InspectionObject,
    dateFormat: SimpleDateFormat,
    folderName: String?,
    onOpen: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Positive values mean the card is shifted left by that many pixels. The value is remembered
    // per card, so it survives recomposition but not the card leaving composition.
    val offsetX = remember { Animatable(0f) }
    // The fully open width, converted from dp. At density 2.0 it is 224 px, and a release past 112
    // px settles fully open.
    val maxOffsetPx = with(LocalDensity.current) { 112.dp.toPx() }
    // Действие закрывает открытую карточку.
    val closeThen = { action: () -> Unit -> { scope.launch { offsetX.snapTo(0f) }; action() } }
    // Box draws its children in order, so the button row lies underneath and the card drawn after
    // it covers the row until slid aside.
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        // The buttons exist only while the card is at least partly open, so a closed card has
        // nothing tappable behind it.
        if (offsetX.value > 0f) {
            Row(Modifier.align(Alignment.CenterEnd)) {
                // closeThen starts the snap back in a coroutine and calls the action at once,
                // without waiting for the snap to finish.
                IconButton(onClick = closeThen(onMove)) { Icon(Icons.Default.FolderOpen, "Переместить в папку") }
                IconButton(onClick = closeThen(onDelete)) { Icon(Icons.Default.Delete, "Удалить") }
            }
        }
        // Tapping the card opens the object whatever its slide state. A leftward drag gives a
        // negative delta, which is negated into growth of offsetX. On release the value is
        // compared with half of maxOffsetPx to choose fully open or closed.
        Card(
            onClick = onOpen,
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(-offsetX.value.roundToInt(), 0) }
                .draggable(
                    state = rememberDraggableState { delta ->
                        scope.launch { snapSwipeOffset(offsetX, -delta, maxOffsetPx) }
                    },
                    orientation = Orientation.Horizontal,
                    onDragStopped = {
                        offsetX.animateTo(if (offsetX.value > maxOffsetPx / 2) maxOffsetPx else 0f)
                    },
                ),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(obj.title, style = MaterialTheme.typography.titleMedium)
                if (obj.address.isNotBlank()) Text(obj.address, style = MaterialTheme.typography.bodyMedium)
                // A null or blank client name adds no line.
                obj.clientName?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                // A date of 0 or less means there is none and is dropped, as is a null folder
                // name. With both present, the line reads the date, then " · ", then "Папка: " and
                // the folder name.
                val details = listOfNotNull(
                    obj.inspectionDate.takeIf { it > 0L }?.let { dateFormat.format(Date(it)) },
                    folderName?.let { "Папка: $it" },
                )
                // With neither part present, no empty text line is drawn.
                if (details.isNotEmpty()) {
                    Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
