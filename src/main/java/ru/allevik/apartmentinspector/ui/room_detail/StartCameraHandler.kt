package ru.allevik.apartmentinspector.ui.room_detail

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File
import ru.allevik.apartmentinspector.ui.auth.AppLock

/**
 * Adapts startCamera to a one-argument callback. Context, lock, launcher and both
 * pending states are fixed at construction; only the Long varies.
 */
internal class StartCameraHandler(
    private val context: Context,
    private val appLock: AppLock,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingPhotoTarget: MutableState<Long?>,
    private val pendingCameraFile: MutableState<File?>,
) : (Long) -> Unit {
    override fun invoke(target: Long) {
        startCamera(
            context,
            appLock,
            cameraLauncher,
            pendingPhotoTarget,
            pendingCameraFile,
            target,
        )
    }
}
