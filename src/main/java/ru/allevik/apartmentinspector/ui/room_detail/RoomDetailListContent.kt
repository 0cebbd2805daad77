/*
 * Builds the lazy list for the room detail screen: a room info item, a room photos item, one card
 * per zone, and a trailing item with the add-zone and remedy-picker controls. The class holds the
 * screen's state holders and activity-result launchers and passes them down to each item. Zone
 * cards get small handler objects that wrap the view model or a state holder. A card action
 * therefore either calls the view model or sets a holder, such as the zone a defect or remedy is
 * being added for. Photo actions on cards and on the room photo item write the same
 * pendingPhotoTarget and pendingCameraFile holders.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import java.io.File
import ru.allevik.apartmentinspector.data.DefectEntry
import ru.allevik.apartmentinspector.data.PoolPhoto
import ru.allevik.apartmentinspector.data.RoomEntity
import ru.allevik.apartmentinspector.data.RoomOpening
import ru.allevik.apartmentinspector.data.ZoneEntity
import ru.allevik.apartmentinspector.data.ZoneRemedy
import ru.allevik.apartmentinspector.data.ZoneWithDefects
import ru.allevik.apartmentinspector.data.RoomGeometry
import ru.allevik.apartmentinspector.ui.auth.AppLock

internal class RoomDetailListContent(
    private val room: State<RoomEntity?>,
    private val viewModel: RoomDetailViewModel,
    private val openings: State<List<RoomOpening>>,
    private val openingEdit: MutableState<OpeningEdit?>,
    private val roomPhotos: State<List<PoolPhoto>>,
    private val context: Context,
    private val appLock: AppLock,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingPhotoTarget: MutableState<Long?>,
    private val pendingCameraFile: MutableState<File?>,
    private val poolGalleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val defectGalleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val assignPhoto: MutableState<PoolPhoto?>,
    private val zones: State<List<ZoneWithDefects>>,
    private val geometry: State<RoomGeometry?>,
    private val addDefectForZone: MutableState<ZoneEntity?>,
    private val addRemedyForZone: MutableState<String?>,
    private val editRemedy: MutableState<ZoneRemedy?>,
    private val showAddZoneDialog: MutableState<Boolean>,
    private val showRemedyZonePicker: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * Items are emitted in a fixed order: info, photos, every zone card, then the zone controls
     * last.
     */
    override fun invoke(listScope: LazyListScope) {
        listScope.item(content = { RoomInfoItem(room, viewModel, openings, openingEdit) })
        listScope.item(content = {
            RoomPhotosItem(
                roomPhotos,
                context,
                appLock,
                cameraLauncher,
                pendingPhotoTarget,
                pendingCameraFile,
                poolGalleryLauncher,
                defectGalleryLauncher,
                assignPhoto,
                viewModel
            )
        })
        // The zone list is read once, so count, key, content type and each card index the same
        // snapshot. Reading it again inside the item lambda could let a changed list push an index
        // out of range.
        val z = zones.value
        // Keys come from each zone's id. Compose then keeps per-item remembered state, such as
        // onEditRemedy, with its zone when zones are inserted, removed or reordered. For example,
        // with zones of ids 5 and 9, deleting 5 keeps 9's state on its card.
        listScope.items(
            count = z.size,
            key = ItemKeyAt({ (it as ZoneWithDefects).zone.id }, z),
            contentType = ItemContentTypeAt(DefaultContentType, z),
        ) { index ->
            val zoneWithDefects = z[index]
            // Kept across recompositions so the card does not see a new callback each time
            val onEditRemedy = remember { EditRemedyHandler(editRemedy) }
            // Arguments are positional, so their order must match ZoneCard's parameter list. Zone
            // edits go straight to viewModel.updateZone. The other actions go through handler
            // objects.
            ZoneCard(
                zoneWithDefects,
                geometry.value,
                DeleteZoneAction(viewModel, zoneWithDefects),
                AddDefectForZoneAction(zoneWithDefects, addDefectForZone),
                DeleteDefectHandler(viewModel),
                AddRemedyForZoneAction(zoneWithDefects, addRemedyForZone),
                DeleteRemedyHandler(viewModel),
                onEditRemedy,
                StartCameraHandler(context, appLock, cameraLauncher, pendingPhotoTarget, pendingCameraFile),
                StartGalleryHandler(appLock, poolGalleryLauncher, defectGalleryLauncher, pendingPhotoTarget),
                { zone: ZoneEntity -> viewModel.updateZone(zone) },
                DeletePhotoHandler(viewModel),
            )
        }
        // The last item only receives the two dialog flags, which it can flip to open the add-zone
        // dialog or remedy zone picker.
        listScope.item(content = {
            ZoneItemContent(
                showAddZoneDialog,
                showRemedyZonePicker
            )
        })
    }
}
