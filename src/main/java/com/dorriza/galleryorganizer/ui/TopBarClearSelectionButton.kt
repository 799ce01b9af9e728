/*
 * Shows a clear-selection button only while at least one id is selected. Reading selected.value
 * during composition makes the button appear and vanish as the selection changes.
 */
package com.dorriza.galleryorganizer.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class TopBarClearSelectionButton(
    private val selected: State<Set<Long>>,
    private val vm: GalleryViewModel,
) {
    @Composable
    operator fun invoke() {
        if (selected.value.isNotEmpty()) IconButton(onClick = ClearSelectionAction(vm)) {
        }
    }
}
