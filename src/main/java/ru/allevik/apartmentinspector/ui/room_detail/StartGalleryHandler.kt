/*
 * Adapts startGallery to a one-argument callback: the AppLock, both gallery launchers and the
 * pending target state are fixed at construction, and only the Long target varies per call. Both
 * launchers take a visual-media request and yield a list of URIs.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import ru.allevik.apartmentinspector.ui.auth.AppLock

internal class StartGalleryHandler(
    private val appLock: AppLock,
    private val poolGalleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val defectGalleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val pendingPhotoTarget: MutableState<Long?>,
) : (Long) -> Unit {
    override fun invoke(target: Long) {
        startGallery(
            appLock,
            poolGalleryLauncher,
            defectGalleryLauncher,
            pendingPhotoTarget,
            target,
        )
    }
}
