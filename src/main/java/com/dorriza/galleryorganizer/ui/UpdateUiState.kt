/*
 * Steps of the self-update flow, each carrying what the UI shows at that step.
 */
package com.dorriza.galleryorganizer.ui

import com.dorriza.galleryorganizer.update.UpdateInfo
import java.io.File

sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    data object Checking : UpdateUiState
    data object UpToDate : UpdateUiState
    data class Available(val info: UpdateInfo) : UpdateUiState
    /**
     * Percent done, or 0 while the total size is unknown.
     */
    data class Downloading(val percent: Int) : UpdateUiState
    data class Ready(val file: File) : UpdateUiState
    data class Error(val message: String) : UpdateUiState
}
