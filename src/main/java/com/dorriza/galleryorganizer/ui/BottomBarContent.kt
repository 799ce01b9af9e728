package com.dorriza.galleryorganizer.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bottom bar with Business, Personal and Trash actions, where both move buttons share the same
 * result launcher.
 */
internal class BottomBarContent(
    private val vm: GalleryViewModel,
    private val launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Each button has weight 1, so the three split the width left after the 4 dp side padding
        // equally and SpaceEvenly has no spare space to spread. The Row's own weight leaves room
        // for what follows it in the bar.
        Row(Modifier.weight(1f).padding(horizontal = 4.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            Button(onClick = MoveToBusinessAction(vm, launcher), modifier = Modifier.weight(1f).padding(2.dp)) {
                Text("Business")
            }
            Button(onClick = MoveToPersonalAction(vm, launcher), modifier = Modifier.weight(1f).padding(2.dp)) {
                Text("Personal")
            }
            // The error color sets Trash apart from the two move buttons.
            Button(
                onClick = MoveToTrashAction(vm),
                modifier = Modifier.weight(1f).padding(2.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                Text("Trash")
            }
        }
    }
}
