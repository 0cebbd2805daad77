/*
 * Adapts view-model photo deletion to a one-argument callback, forwarding each photo unchanged.
 */
package ru.allevik.apartmentinspector.ui.room_detail

import ru.allevik.apartmentinspector.data.Photo

internal class DeletePhotoHandler(
    private val viewModel: RoomDetailViewModel,
) : (Photo) -> Unit {
    override fun invoke(photo: Photo) {
        viewModel.deletePhoto(photo)
    }
}
