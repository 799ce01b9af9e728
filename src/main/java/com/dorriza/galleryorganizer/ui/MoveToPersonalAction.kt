/*
 * Click handler for the Personal button that asks the view model to move the selection to
 * "Personal", passing a callback that launches an IntentSender when the view model calls it.
 */
package com.dorriza.galleryorganizer.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

internal class MoveToPersonalAction(
    private val vm: GalleryViewModel,
    private val launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        vm.moveSelectedTo("Personal", LaunchSenderForPersonal(launcher))
    }
}
