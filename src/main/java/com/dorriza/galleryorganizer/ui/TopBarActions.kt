/*
 * Builds the top bar action buttons. A select-all button appears only on the photos screen when
 * there are visible items, and an update-check button is always shown.
 */
package com.dorriza.galleryorganizer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorriza.galleryorganizer.data.ImageItem

internal class TopBarActions(
    private val visible: List<ImageItem>,
    private val screen: State<Screen>,
    private val vm: GalleryViewModel,
    private val updateVm: UpdateViewModel,
    private val showUpdateDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The visible list is fixed at construction, but screen is read through State. Screen
        // changes therefore recompose this button, while a new list needs a new instance.
        if (screen.value == Screen.PHOTOS && visible.isNotEmpty()) IconButton(onClick = SelectAllVisibleAction(vm)) {
        }
        IconButton(onClick = CheckUpdateAction(updateVm, showUpdateDialog)) {
        }
    }
}
