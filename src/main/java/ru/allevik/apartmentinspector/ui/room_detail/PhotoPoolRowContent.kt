/*
 * Shows pool photos in a horizontally scrolling row. Each photo is a 128 dp cropped thumbnail with
 * a small close button in its corner. Below the thumbnail sits either a caption of its defect
 * links or a button to link it. Tapping the thumbnail, the caption or the button hands that photo
 * to onAssign, while the close button hands it to onDelete. Images load asynchronously from each
 * photo's local file path.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import ru.allevik.apartmentinspector.data.PoolPhoto

@Composable
internal fun PhotoPoolRowContent(photos: List<PoolPhoto>, onAssign: (PoolPhoto) -> Unit, onDelete: (PoolPhoto) -> Unit) {
    LazyRow {
        // The key ties each item's composed state to its photo, so removing or reordering photos
        // does not move state onto the wrong item.
        items(photos, key = PoolPhotoKey, contentType = PoolPhotoContentType) { photo ->
            Column(modifier = Modifier.width(128.dp)) {
                Box(modifier = Modifier.size(128.dp)) {
                    // Coil loads the image from the local file. Crop fills the 128 dp square by
                    // trimming the longer side, and the null description makes screen readers skip
                    // the image.
                    AsyncImage(
                        model = File(photo.photo.filePath),
                        contentDescription = null,
                        modifier = Modifier
                            .size(128.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(onClick = AssignPoolPhotoFromImage(onAssign, photo)),
                        contentScale = ContentScale.Crop
                    )
                    // Declared after the image, so it draws on top and takes taps in its 28 dp
                    // corner before the image's assign handler can.
                    IconButton(
                        onClick = PoolPhotoDelete(onDelete, photo),
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(28.dp)
                    ) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Удалить из пула",
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
                // Only the first link is written out. A photo with an empty links list falls
                // through to the button branch instead.
                val firstLink = photo.links.firstOrNull()
                if (firstLink != null) {
                    val text = buildString {
                        append("${firstLink.zoneName}: ${firstLink.defectDescription}")
                        // For example, three links give "zone: description и ещё 2", while a
                        // single link adds no suffix.
                        if (photo.links.size > 1) append(" и ещё ${photo.links.size - 1}")
                    }
                    // maxLines 3 with an ellipsis keeps long zone or defect texts from making this
                    // item taller than three lines.
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .clickable(onClick = AssignPoolPhotoFromCaption(onAssign, photo))
                    )
                } else {
                    // The button spans the 128 dp column, and its content padding is reduced so
                    // the icon and label fit in that width.
                    FilledTonalButton(
                        onClick = AssignPoolPhotoFromButton(onAssign, photo),
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp)
                    ) {
                        Icon(Icons.Default.Link, contentDescription = null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Дефект", style = MaterialTheme.typography.labelSmall, maxLines = 1)
                    }
                }
            }
        }
    }
}
