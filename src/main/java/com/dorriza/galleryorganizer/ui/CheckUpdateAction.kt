/*
 * Click handler that starts an update check and then sets the shared flag to true, which opens the
 * update dialog.
 */
package com.dorriza.galleryorganizer.ui

import androidx.compose.runtime.MutableState

internal class CheckUpdateAction(
    private val updateVm: UpdateViewModel,
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        updateVm.check()
        showUpdateDialog.value = true
    }
}
