package ru.allevik.apartmentinspector.ui.room_detail

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File
import ru.allevik.apartmentinspector.ui.auth.AppLock

/**
 * Adapts roomDetailScreenStartCamera to a one-argument callback. Context, lock, launcher and both
 * pending states are fixed at construction; only the Long varies.
 */
internal class StartCameraLambda(
    private val context: Context,
    private val appLock: AppLock,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingPhotoTarget: MutableState<Long?>,
    private val pendingCameraFile: MutableState<File?>,
) : Function1<Long, Unit> {
    override fun invoke(it: Long) {
        roomDetailScreenStartCamera(
            context,
            appLock,
            cameraLauncher,
            pendingPhotoTarget,
            pendingCameraFile,
            it,
        )
    }
}
