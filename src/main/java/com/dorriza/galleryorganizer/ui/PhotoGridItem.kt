/*
 * Renders one lazy-grid cell: looks up the image at an index, then hands PhotoCell its selection
 * state and click handlers.
 */
package com.dorriza.galleryorganizer.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.dorriza.galleryorganizer.data.ImageItem

class PhotoGridItem(
    private val items: List<ImageItem>,
    private val selected: Set<Long>,
    private val vm: GalleryViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Throws if index is outside items, so the grid's item count must equal items.size.
        val item = items[index]

        PhotoCell(
            image = item,
            isSelected = selected.contains(item.id),
            onSelectClick = PhotoSelectClick(selected, vm, item),
            onOpenClick = PhotoOpenClick(vm, item)
        )
    }
}
