/*
 * Hosts the gallery's single Compose screen, which reads every piece of UI state from
 * GalleryViewModel and UpdateViewModel flows and sends user actions back as view-model calls. On
 * first composition it requests media permissions and refreshes when the prompt returns. A
 * Scaffold carries the title and actions, a selection action bar, four-tab navigation and a status
 * snackbar. The body switches on the current Screen. Three activity-result launchers (permissions,
 * move consent, Photo Picker) are created here so that their results go back into the view model.
 * PhotosScreen shows the folder tabs and a three-column grid, and each cell is drawn with
 * PhotoCell.
 */
package com.dorriza.galleryorganizer.ui

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dorriza.galleryorganizer.data.FolderEntity
import com.dorriza.galleryorganizer.data.ImageItem

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GalleryApp(
    vm: GalleryViewModel,
    updateVm: UpdateViewModel,
) {
    // The State holder is kept, not just the delegated value, because TopBarTitle receives the
    // holder itself.
    val screenState = vm.screen.collectAsState()
    val screen by screenState
    val images by vm.images.collectAsState()
    // As with screenState, the raw State is kept so it can be handed to TopBarTitle.
    val selectedState = vm.selected.collectAsState()
    val selected by selectedState
    val currentFolder by vm.currentFolder.collectAsState()
    val folders by vm.folders.collectAsState()
    val status by vm.status.collectAsState()

    // The filtered list is recomputed only when the image list or the current folder changes; any
    // other recomposition reuses the cached result of visibleImages().
    val visible = remember(images, currentFolder) { vm.visibleImages() }

    val updateState by updateVm.state.collectAsState()
    // The MutableState is named separately so CheckUpdateAction can be given the holder, while
    // this function reads and writes it through the delegated var.
    val updateDialogState = remember { mutableStateOf(false) }
    var showUpdateDialog by updateDialogState

    // Install the downloaded update as soon as it is ready, then reset the update state.
    LaunchedEffect(updateState) {
        // Copied into a local val because a delegated property cannot be smart-cast to
        // UpdateUiState.Ready.
        val s = updateState
        // The effect is keyed on updateState, so it reruns for every new update state and acts
        // only when that state is Ready.
        if (s is UpdateUiState.Ready) {
            updateVm.install(s.file)
            updateVm.reset()
            showUpdateDialog = false
        }
    }

    // The callback ignores the grant results, so refresh() runs whether the user allowed or denied
    // access.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { vm.refresh() }

    // Keyed on Unit, so the permission request is made once per entry into composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // From API 33 the request asks for the granular image permissions; older releases ask for
        // the legacy external-storage read and write permissions instead.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            )
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
        permLauncher.launch(perms)
    }

    // The move actions launch the system consent prompt through this launcher. Only RESULT_OK
    // commits the pending move; any other result, including back, discards it.
    val moveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) vm.completePendingMove() else vm.cancelPendingMove()
    }

    // Photo Picker results join the image list through the view model.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris -> vm.addPicked(uris) }

    // The dialog stays up while the flag is true, and its dismiss callback clears the flag; a
    // Ready update also clears it through the effect above.
    if (showUpdateDialog) UpdateDialog(updateVm, updateState) { showUpdateDialog = false }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(selectedState, screenState)() },
                navigationIcon = {
                    if (selected.isNotEmpty()) {
                        // Clearing the selection also hides this icon and the selection bar,
                        // because both depend on selected being non-empty.
                        IconButton(onClick = { vm.clearSelection() }) {
                            Icon(Icons.Default.Close, "Clear")
                        }
                    }
                },
                actions = {
                    if (screen == Screen.PHOTOS) {
                        IconButton(onClick = { vm.selectAllVisible() }) {
                            Icon(Icons.Default.SelectAll, "Select all")
                        }
                        IconButton(onClick = { vm.rescanDevice() }) {
                            Icon(Icons.Default.Refresh, "Rescan device")
                        }
                        // The picker launcher is passed in, so the picked URIs come back through
                        // pickLauncher's callback into addPicked.
                        IconButton(onClick = { vm.pickImagesFromSystem(pickLauncher) }) {
                            Icon(Icons.Default.AddPhotoAlternate, "Add photos")
                        }
                        IconButton(onClick = { vm.refresh() }) {
                            Icon(Icons.Default.Sync, "Refresh")
                        }
                    }
                    IconButton(onClick = CheckUpdateAction(updateVm, updateDialogState)) {
                        Icon(Icons.Default.SystemUpdate, "Check for updates")
                    }
                }
            )
        },
        bottomBar = {
            Column {
                // The selection bar needs both a non-empty selection and the Photos screen, so a
                // selection kept while on another tab shows no bar. The Column stacks this bar
                // above the navigation bar and the snackbar.
                if (selected.isNotEmpty() && screen == Screen.PHOTOS) {
                    BottomAppBar(containerColor = MaterialTheme.colorScheme.surfaceVariant) {
                        // BottomBarContent gets moveLauncher, so any consent prompt it starts ends
                        // in completePendingMove or cancelPendingMove.
                        BottomBarContent(vm, moveLauncher).run { invoke() }
                        TextButton(onClick = { vm.clearSelection() }) { Text("Cancel") }
                    }
                }
                NavigationBar {
                    NavigationBarItem(
                        selected = screen == Screen.PHOTOS,
                        onClick = { vm.setScreen(Screen.PHOTOS) },
                        icon = { Icon(Icons.Default.PhotoLibrary, null) },
                        label = { Text("Photos") }
                    )
                    NavigationBarItem(
                        selected = screen == Screen.DUPLICATES,
                        onClick = { vm.setScreen(Screen.DUPLICATES) },
                        icon = { Icon(Icons.Default.FileCopy, null) },
                        label = { Text("Duplicates") }
                    )
                    NavigationBarItem(
                        selected = screen == Screen.TRASH,
                        onClick = { vm.setScreen(Screen.TRASH) },
                        icon = { Icon(Icons.Default.Delete, null) },
                        label = { Text("Trash") }
                    )
                    NavigationBarItem(
                        selected = screen == Screen.SETTINGS,
                        onClick = { vm.setScreen(Screen.SETTINGS) },
                        icon = { Icon(Icons.Default.Settings, null) },
                        label = { Text("Settings") }
                    )
                }
                // The snackbar stays visible as long as status is non-null; OK calls clearStatus
                // to remove it.
                status?.let {
                    Snackbar(
                        modifier = Modifier.padding(8.dp),
                        action = { TextButton(onClick = vm::clearStatus) { Text("OK") } }
                    ) { Text(it) }
                }
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Only Photos receives the collected state as arguments; the other screens get just
            // the view model.
            when (screen) {
                Screen.PHOTOS -> PhotosScreen(vm, visible, folders, currentFolder, selected)
                Screen.DUPLICATES -> DuplicatesScreen(vm)
                Screen.TRASH -> TrashScreen(vm)
                Screen.SETTINGS -> SettingsScreen(vm)
            }
        }
    }

}

/**
 * Renders a row of folder tabs over either an empty-state message or a 3-column grid of the
 * already filtered images; the tab counts are computed from the view model's full image list.
 */
@Composable
private fun PhotosScreen(
    vm: GalleryViewModel,
    images: List<ImageItem>,
    folders: List<FolderEntity>,
    currentFolder: String?,
    selected: Set<Long>
) {
    // Tab 0 is "All", so a folder at index i in `folders` is at tab index i + 1.
    val folderSelectedTab = if (currentFolder == null) 0 else {
        // Folder matching here is case-sensitive and exact. For example, with folders [A, B] and
        // currentFolder "B", indexOfFirst gives 1, so the highlighted tab is 2. A name not found
        // in the list gives -1, which falls back to highlighting "All" (0).
        folders.indexOfFirst { it.name == currentFolder }.let { if (it < 0) 0 else it + 1 }
    }

    Column(
        Modifier.fillMaxSize()
    ) {
        ScrollableTabRow(selectedTabIndex = folderSelectedTab, edgePadding = 8.dp) {
            Tab(
                selected = currentFolder == null,
                onClick = { vm.setFolder(null) },
                text = { Text("All (${vm.images.value.size})") }
            )
            folders.forEach { folder ->
                val count = vm.images.value.count { it.folderName.equals(folder.name, true) }
                Tab(
                    selected = currentFolder == folder.name,
                    onClick = { vm.setFolder(folder.name) },
                    text = { Text("${folder.name} ($count)") }
                )
            }
        }
        // The images list is already filtered, so an empty list can mean an empty folder even when
        // "All" has photos.
        if (images.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("No images in this folder yet", style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Tap \"All\" above, then long-press a photo",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Keys must be unique within a lazy grid, so the key joins id and sourceTag; the
                // same id coming from two sources still gets two distinct keys.
                itemsIndexed(
                    images,
                    key = { _, it -> "${it.id}:${it.sourceTag}" }
                ) { index, _ ->
                    PhotoGridItem(images, selected, vm)(this, index)
                }
            }
        }
    }
}

/**
 * Draws one square grid cell: a tap calls onOpenClick and a long-press calls onSelectClick. A
 * selected cell gets a translucent primary background and a check badge in the top-end corner. The
 * background is drawn under the image, so the tint shows only where the image leaves the square
 * uncovered.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PhotoCell(
    image: ImageItem,
    isSelected: Boolean,
    onSelectClick: () -> Unit,
    onOpenClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(6.dp))
            .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.4f) else Color.Transparent)
            .combinedClickable(onClick = onOpenClick, onLongClick = onSelectClick)
    ) {
        // Coil loads the URI asynchronously, and the display name becomes the accessibility
        // description.
        AsyncImage(
            model = image.uri,
            contentDescription = image.displayName,
            modifier = Modifier.fillMaxSize()
        )
        if (isSelected) {
            // RoundedCornerShape(50) means 50 percent corners, which makes the 20dp badge a circle
            // around the 14dp check icon.
            Surface(
                color = MaterialTheme.colorScheme.primary,
                shape = RoundedCornerShape(50),
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp)
            ) {
                Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(14.dp))
            }
        }
    }
}
