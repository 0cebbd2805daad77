/*
 * A no-argument callable that, when invoked, passes only the inner DefectEntry of the wrapped
 * DefectWithPhotos, not its photos, to onDeleteDefect.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.DefectEntry
import ru.allevik.apartmentinspector.data.DefectWithPhotos

internal class DeleteDefectAction(val defect: DefectWithPhotos, val onDeleteDefect: (DefectEntry) -> Unit) :
    () -> Unit {

    override fun invoke() {
        onDeleteDefect(defect.defect)
    }
}
