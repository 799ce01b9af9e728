/*
 * Turns UpdateManager results into UpdateUiState values on one StateFlow for the UI. check goes
 * from Checking to UpToDate, Available or Error. download goes from Downloading through rising
 * percentages to Ready or Error, and reset returns to Idle. Work runs in viewModelScope, so it is
 * cancelled when the view model is cleared.
 */
package com.dorriza.galleryorganizer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorriza.galleryorganizer.update.UpdateInfo
import com.dorriza.galleryorganizer.update.UpdateManager
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Drives the self-update UI. */
class UpdateViewModel(app: Application) : AndroidViewModel(app) {
    private val mgr = UpdateManager(app)

    private val _state = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    fun installedVersionName(): String = mgr.installedVersionName()

    fun check() {
        // Set before launching, so the UI shows Checking at once.
        _state.value = UpdateUiState.Checking
        viewModelScope.launch {
            mgr.checkForUpdate()
                .onSuccess { info ->
                    _state.value = if (info == null) UpdateUiState.UpToDate
                    else UpdateUiState.Available(info)
                }
                .onFailure {
                    _state.value = UpdateUiState.Error(it.message ?: "Network error")
                }
        }
    }

    fun download(info: UpdateInfo) {
        _state.value = UpdateUiState.Downloading(0)
        viewModelScope.launch {
            mgr.downloadApk(info) { downloaded, total ->
                val pct = if (total > 0) (downloaded * 100 / total).toInt() else 0
                _state.value = UpdateUiState.Downloading(pct)
            }.onSuccess { _state.value = UpdateUiState.Ready(it) }
                .onFailure { _state.value = UpdateUiState.Error(it.message ?: "Download failed") }
        }
    }

    /** Launch the installer, jumping to the permission screen first if needed. */
    fun install(file: File) {
        // State is not changed here, so install must be called again after permission is granted.
        if (!mgr.canInstallPackages()) {
            mgr.openInstallPermissionSettings()
        } else {
            mgr.installApk(file)
        }
    }

    fun reset() { _state.value = UpdateUiState.Idle }
}
