/*
 * Click handler for the Trash button, which asks the view model to trash the selection.
 */
package com.dorriza.galleryorganizer.ui

internal class MoveToTrashAction(
    private val vm: GalleryViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.moveSelectedToTrash()
    }
}
