package com.dorriza.galleryorganizer.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * One dialog for the whole self-update flow; its text follows [state]. Ready is handled by
 * GalleryApp's LaunchedEffect, which installs and closes this dialog.
 */
@Composable
internal fun UpdateDialog(updateVm: UpdateViewModel, state: UpdateUiState, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("App update") },
        text = {
            Text(
                when (state) {
                    UpdateUiState.Idle, UpdateUiState.Checking -> "Checking for updates..."
                    UpdateUiState.UpToDate -> "Up to date (version ${updateVm.installedVersionName()})"
                    is UpdateUiState.Available -> "Version ${state.info.versionName} is available"
                    is UpdateUiState.Downloading -> "Downloading... ${state.percent}%"
                    is UpdateUiState.Ready -> "Installing..."
                    is UpdateUiState.Error -> "Update failed: ${state.message}"
                }
            )
        },
        confirmButton = {
            if (state is UpdateUiState.Available) {
                TextButton(onClick = { updateVm.download(state.info) }) { Text("Download") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
