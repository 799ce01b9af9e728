package com.dorriza.galleryorganizer.ui

import com.dorriza.galleryorganizer.data.ImageItem

/**
 * Tap on a grid cell: while a selection exists it toggles the photo, otherwise it opens the photo
 * in the system viewer.
 */
internal class PhotoOpenClick(
    private val vm: GalleryViewModel,
    private val item: ImageItem,
) : () -> Unit {
    override fun invoke() {
        if (vm.selected.value.isNotEmpty()) vm.toggleSelect(item.id)
        else vm.openViewer(vm.visibleImages().indexOf(item))
    }
}
