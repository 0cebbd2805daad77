/*
 * Shows the room screen, feeding RoomDetailViewModel flows to a LazyColumn built by
 * RoomDetailListContent and to dialogs. Each dialog is shown while its own state holder is true or
 * non-null. Camera and gallery share pendingPhotoTarget: startCamera or startGallery set a target,
 * either a defect id or POOL_TARGET, before launching. The result callbacks then store the photos
 * through the view model and clear that target. View model messages are routed to the snackbar.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.TakePicture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.allevik.apartmentinspector.data.DefectCatalog
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.data.PoolPhoto
import ru.allevik.apartmentinspector.data.ZoneEntity
import ru.allevik.apartmentinspector.data.ZoneRemedy
import ru.allevik.apartmentinspector.ui.AppViewModelFactory
import ru.allevik.apartmentinspector.ui.PhotoStorage
import ru.allevik.apartmentinspector.ui.auth.AppLock
import ru.allevik.apartmentinspector.ui.auth.LocalAppLock

/** Цель съёмки или выбора фото «общий пул помещения» (id записей Room начинаются с 1). */
internal const val POOL_TARGET = -1L

/**
 * Экран помещения: размеры и проёмы, пул фото, разделы с дефектами, фото и работами.
 * roomId берётся из своей записи стека навигации.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomDetailScreen(repository: InspectionRepository, navController: NavHostController) {
    val entry = LocalViewModelStoreOwner.current as? NavBackStackEntry
    // Without a back-stack entry or argument, roomId is 0.
    val roomId = entry?.arguments?.getLong("roomId") ?: 0L
    // The factory runs only when this entry has no such view model yet, so the instance keeps the
    // first roomId.
    val viewModel: RoomDetailViewModel = viewModel(
        factory = AppViewModelFactory(repository) { RoomDetailViewModel(it, roomId) }
    )
    val context = LocalContext.current
    val appLock = LocalAppLock.current
    val scope = rememberCoroutineScope()

    // The flows are passed on as State objects, so only code that reads .value subscribes to
    // changes.
    val room = viewModel.room.collectAsState()
    val openings = viewModel.openings.collectAsState()
    val flooded = viewModel.flooded.collectAsState()
    val geometry = viewModel.geometry.collectAsState()
    val zones = viewModel.zones.collectAsState()
    val roomPhotos = viewModel.roomPhotos.collectAsState()

    // These holders are UI flags and targets. Each dialog below is shown while its holder is true
    // or non-null.
    val showAddZoneDialog = remember { ShowAddZoneDialogState() }
    val showRemedyZonePicker = remember { ShowRemedyZonePickerState() }
    val addRemedyForZone = remember { AddRemedyForZoneState() }
    val pendingPhotoTarget = remember { PendingPhotoTargetState() }
    val openingEdit = remember { mutableStateOf<OpeningEdit?>(null) }
    val pendingCameraFile = remember { mutableStateOf<File?>(null) }
    val assignPhoto = remember { mutableStateOf<PoolPhoto?>(null) }
    val addDefectForZone = remember { mutableStateOf<ZoneEntity?>(null) }
    val editRemedy = remember { mutableStateOf<ZoneRemedy?>(null) }
    val snackbar = remember { SnackbarHostState() }

    // Runs when the camera returns, and acts only if startCamera set both the file and the target.
    // On success it strips location data and stores the path in the pool or on the defect. On
    // cancel it deletes the prepared file. Both holders are cleared in every case, so a later
    // result can't reuse them.
    val cameraLauncher = rememberLauncherForActivityResult(TakePicture()) { ok ->
        val file = pendingCameraFile.value
        val target = pendingPhotoTarget.value
        if (file != null && target != null) {
            if (ok) {
                PhotoStorage.stripLocation(file)
                if (target == POOL_TARGET) viewModel.addRoomPhotos(listOf(file.absolutePath))
                else viewModel.addPhotos(target, listOf(file.absolutePath))
            } else {
                file.delete()
            }
        }
        pendingCameraFile.value = null
        pendingPhotoTarget.value = null
    }
    // Копирование и перекодирование — вне главного потока.
    fun onPicked(uris: List<Uri>) {
        // A missing target means this result was not started by startGallery, so it is dropped.
        // The target is cleared before the async copy so that a new pick can't reuse it.
        val target = pendingPhotoTarget.value ?: return
        pendingPhotoTarget.value = null
        // An empty list means the picker was cancelled.
        if (uris.isEmpty()) return
        scope.launch {
            // Copies run on the IO dispatcher, and URIs whose copy returns null are skipped, so
            // paths can be shorter than uris. The view model calls then run back on the
            // composition scope's dispatcher.
            val paths = withContext(Dispatchers.IO) {
                uris.mapNotNull { PhotoStorage.copyFromUri(context, it)?.absolutePath }
            }
            if (target == POOL_TARGET) viewModel.addRoomPhotos(paths) else viewModel.addPhotos(target, paths)
        }
    }
    // Two launchers let the pool and a single defect have different maximum counts. Both feed
    // onPicked.
    val poolGalleryLauncher = rememberLauncherForActivityResult(PickMultipleVisualMedia(MAX_ROOM_PHOTOS)) { onPicked(it) }
    val defectGalleryLauncher =
        rememberLauncherForActivityResult(PickMultipleVisualMedia(MAX_PHOTOS_PER_DEFECT)) { onPicked(it) }

    // Keyed to the view model, so collection starts once and stops when the screen leaves
    // composition. showSnackbar suspends, so messages are shown one after another.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { snackbar.showSnackbar(it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(room.value?.name ?: "Помещение") },
                navigationIcon = { TextButton(onClick = { navController.popBackStack() }) { Text("Назад") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = RoomDetailListContent(
                room, viewModel, openings, openingEdit, roomPhotos, context, appLock, cameraLauncher,
                pendingPhotoTarget, pendingCameraFile, poolGalleryLauncher, defectGalleryLauncher, assignPhoto,
                zones, geometry, addDefectForZone, addRemedyForZone, editRemedy, showAddZoneDialog,
                showRemedyZonePicker,
            ),
        )
    }

    if (showAddZoneDialog.value) {
        AddZoneDialog(onPick = viewModel::addZone, onDismiss = { showAddZoneDialog.value = false })
    }
    if (showRemedyZonePicker.value) {
        // Lists catalog presets first, then names of existing zones not already among them. A pick
        // sets addRemedyForZone, opening the remedy dialog as this picker closes.
        RemedyZonePickerDialog(
            zoneNames = (DefectCatalog.zonePresets + zones.value.map { it.zone.name }).distinct(),
            onPick = { addRemedyForZone.value = it },
            onDismiss = { showRemedyZonePicker.value = false },
        )
    }
    // The remedy dialog shows while a zone name is pending, and the chosen remedies are added
    // under that name.
    addRemedyForZone.value?.let { zoneName ->
        RemedyPickerDialog(zoneName, flooded.value, { viewModel.addZoneRemedies(zoneName, it) }) {
            addRemedyForZone.value = null
        }
    }
    addDefectForZone.value?.let { zone ->
        AddDefectDialog(zone, flooded.value, viewModel) { addDefectForZone.value = null }
    }
    editRemedy.value?.let { remedy ->
        RemedyQuantityDialog(remedy, { viewModel.updateRemedyQuantity(remedy, it) }) { editRemedy.value = null }
    }
    openingEdit.value?.let { edit ->
        OpeningDialog(edit, viewModel) { openingEdit.value = null }
    }
    assignPhoto.value?.let { pool ->
        AssignPhotoDialog(pool, zones.value, flooded.value, { viewModel.assignRoomPhoto(pool.photo, it) }) {
            assignPhoto.value = null
        }
    }
}

/** Снять фото камерой для дефекта [target] или для пула ([POOL_TARGET]). */
internal fun startCamera(
    context: Context,
    appLock: AppLock,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPhotoTarget: MutableState<Long?>,
    pendingCameraFile: MutableState<File?>,
    target: Long,
) {
    // newCameraFile provides the file and the URI the camera writes to. Both holders are set
    // before launch because the result callback reads them.
    val (file, uri) = PhotoStorage.newCameraFile(context)
    pendingCameraFile.value = file
    pendingPhotoTarget.value = target
    // Камера уводит приложение в фон: возврат из неё не должен запирать приложение.
    appLock.suppressNextLock()
    cameraLauncher.launch(uri)
}

/** Выбрать фото из галереи для дефекта [target] или для пула ([POOL_TARGET]). */
internal fun startGallery(
    appLock: AppLock,
    poolGalleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    defectGalleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    pendingPhotoTarget: MutableState<Long?>,
    target: Long,
) {
    // Only the target is stored. The picked images are copied into new files later, in onPicked.
    pendingPhotoTarget.value = target
    appLock.suppressNextLock()
    // The pool launcher allows up to MAX_ROOM_PHOTOS images, and the defect launcher up to
    // MAX_PHOTOS_PER_DEFECT.
    val launcher = if (target == POOL_TARGET) poolGalleryLauncher else defectGalleryLauncher
    // ImageOnly limits the picker to images.
    launcher.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
}
