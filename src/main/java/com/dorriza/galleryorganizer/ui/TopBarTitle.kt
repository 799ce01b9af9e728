/*
 * Picks the top bar title text. A non-empty selection overrides the screen name, so three selected
 * ids show "3 selected" on any screen.
 */
package com.dorriza.galleryorganizer.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class TopBarTitle(
    private val selected: State<Set<Long>>,
    private val screen: State<Screen>,
) {
    @Composable
    operator fun invoke() {
        // Any Screen value other than PHOTOS, DUPLICATES or TRASH falls through to "Settings".
        Text(
            if (selected.value.isNotEmpty()) "${selected.value.size} selected"
            else if (screen.value == Screen.PHOTOS) "Gallery Organizer"
            else if (screen.value == Screen.DUPLICATES) "Duplicates"
            else if (screen.value == Screen.TRASH) "Trash"
            else "Settings"
        )
    }
}
