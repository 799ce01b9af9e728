/*
 * Click handler that asks the view model to empty the current selection.
 */
package com.dorriza.galleryorganizer.ui

internal class ClearSelectionAction(
    private val vm: GalleryViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.clearSelection()
    }
}
