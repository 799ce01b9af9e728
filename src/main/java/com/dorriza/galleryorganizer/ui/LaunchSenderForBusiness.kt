/*
 * Callback that wraps an IntentSender from the view model in an IntentSenderRequest and launches
 * it, so the result arrives through the launcher's registered callback.
 */
package com.dorriza.galleryorganizer.ui

import android.content.IntentSender
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

internal class LaunchSenderForBusiness(
    private val launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) : (IntentSender) -> Unit {
    /**
     * Matches LaunchSenderForPersonal exactly, and both can be given the same launcher.
     */
    override fun invoke(sender: IntentSender) {
        launcher.launch(IntentSenderRequest.Builder(sender).build())
    }
}
