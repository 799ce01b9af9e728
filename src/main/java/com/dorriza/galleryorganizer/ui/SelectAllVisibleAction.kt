/*
 * Click handler that asks the view model to select every visible item.
 */
package com.dorriza.galleryorganizer.ui

internal class SelectAllVisibleAction(
    private val vm: GalleryViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.selectAllVisible()
    }
}
