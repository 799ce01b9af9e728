package com.dorriza.galleryorganizer.ui

import com.dorriza.galleryorganizer.data.ImageItem

/**
 * Long-press on a grid cell: toggles the photo in or out of the selection.
 */
internal class PhotoSelectClick(
    private val selected: Set<Long>,
    private val vm: GalleryViewModel,
    private val item: ImageItem,
) : () -> Unit {
    override fun invoke() {
        vm.toggleSelect(item.id)
    }
}
