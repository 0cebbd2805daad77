package ru.allevik.apartmentinspector.ui.room_detail

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import ru.allevik.apartmentinspector.data.PoolPhoto
import ru.allevik.apartmentinspector.ui.auth.AppLock

/** Общий пул фото помещения: съёмка, галерея, привязка к дефектам и удаление. */
@Composable
internal fun RoomPhotosItem(
    roomPhotos: State<List<PoolPhoto>>,
    context: Context,
    appLock: AppLock,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPhotoTarget: MutableState<Long?>,
    pendingCameraFile: MutableState<File?>,
    poolGalleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    defectGalleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    assignPhoto: MutableState<PoolPhoto?>,
    viewModel: RoomDetailViewModel,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Фото помещения: ${roomPhotos.value.size}/$MAX_ROOM_PHOTOS",
                style = MaterialTheme.typography.titleMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    startCamera(
                        context, appLock, cameraLauncher, pendingPhotoTarget, pendingCameraFile, POOL_TARGET
                    )
                }) { Text("Камера") }
                OutlinedButton(onClick = {
                    startGallery(
                        appLock, poolGalleryLauncher, defectGalleryLauncher, pendingPhotoTarget, POOL_TARGET
                    )
                }) { Text("Галерея") }
            }
            PhotoPoolRowContent(
                roomPhotos.value,
                { assignPhoto.value = it },
                { viewModel.deleteRoomPhoto(it.photo) },
            )
        }
    }
}
