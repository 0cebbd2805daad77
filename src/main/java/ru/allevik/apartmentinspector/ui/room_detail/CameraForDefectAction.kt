/*
 * A no-argument callable that, when invoked, passes the wrapped defect's id to onCameraForDefect.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.DefectWithPhotos

internal class CameraForDefectAction(val defect: DefectWithPhotos, val onCameraForDefect: (Long) -> Unit) :
    () -> Unit {

    override fun invoke() {
        onCameraForDefect(defect.defect.id)
    }
}
