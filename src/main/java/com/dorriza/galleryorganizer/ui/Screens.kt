/*
 * Builds the Compose screens for duplicate finding, trash and folder settings. Each screen reads
 * its state from `GalleryViewModel` flows through `collectAsState`, so it redraws whenever the
 * view model emits. User actions go back to the view model as method calls. The trash screen adds
 * one extra round trip: on Android 11 and later, the chosen uris are held in remembered state
 * while the system delete prompt is open. They are passed back to the view model only if the user
 * confirms.
 */
package com.dorriza.galleryorganizer.ui

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dorriza.galleryorganizer.data.DuplicateKind
import com.dorriza.galleryorganizer.data.ImageItem
import com.dorriza.galleryorganizer.data.TrashSource

/**
 * Shows scan controls, progress, and the found duplicate groups as tappable tiles. It emits a
 * second child after the Column for the trash button, so in a stacking parent that button draws
 * over the list.
 */
@Composable
fun DuplicatesScreen(vm: GalleryViewModel) {
    val duplicates by vm.duplicates.collectAsState()
    val scanning by vm.scanning.collectAsState()
    val scanProgress by vm.scanProgress.collectAsState()
    val dupSelected by vm.dupSelected.collectAsState()

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both scan buttons are disabled while `scanning` is true, so this screen cannot start
            // an overlapping scan.
            Button(
                onClick = { vm.findDuplicates(DuplicateKind.EXACT) },
                modifier = Modifier.weight(1f),
                enabled = !scanning
            ) { Text("Find exact") }
            Button(
                onClick = { vm.findDuplicates(DuplicateKind.SIMILAR) },
                modifier = Modifier.weight(1f),
                enabled = !scanning
            ) { Text("Find similar") }
        }
        if (scanning) {
            Spacer(Modifier.height(12.dp))
            // `scanProgress` is a fraction from 0 to 1: the bar uses it directly and the label
            // multiplies it by 100. For example, 0.427 shows "42%", because `toInt` truncates.
            LinearProgressIndicator(progress = { scanProgress }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(4.dp))
            Text("Scanning... ${(scanProgress * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(12.dp))
        // The hint appears only when nothing is scanning. During a scan with no groups yet, the
        // else branch renders an empty list under the progress bar.
        if (duplicates.isEmpty() && !scanning) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Tap \"Find exact\" or \"Find similar\" to scan.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // The 100dp bottom padding lets the last group scroll clear of the overlaid trash
            // button.
            LazyColumn(
                contentPadding = PaddingValues(bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Items have no key, so each row's identity follows its position in `duplicates`.
                items(duplicates.size) { idx ->
                    val group = duplicates[idx]
                    // Only `EXACT` gets the exact label; any other kind is labelled "Similar".
                    // Both show the group's image count.
                    Text(
                        if (group.kind == DuplicateKind.EXACT) "Exact duplicates (${group.images.size})"
                        else "Similar (${group.images.size})",
                        style = MaterialTheme.typography.titleSmall
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A tile's selected look comes from whether its id is in `dupSelected`.
                        // Tapping sends the id to `toggleDupSelect`, and the tile redraws from
                        // whatever set the view model emits next.
                        group.images.forEach { item ->
                            DupPhoto(item, selected = item.id in dupSelected) {
                                vm.toggleDupSelect(item.id)
                            }
                        }
                    }
                }
            }
        }
    }
    // The floating trash button appears only when there are groups and at least one selected id.
    // Its label counts `dupSelected`, not the visible tiles.
    if (duplicates.isNotEmpty() && dupSelected.isNotEmpty()) {
        Box(
            Modifier.fillMaxSize().padding(16.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            Button(
                onClick = { vm.trashDupSelected() },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
            ) {
                // The icon has no description because the text next to it already says what the
                // button does.
                Icon(Icons.Filled.Delete, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Trash ${dupSelected.size} selected", fontSize = MaterialTheme.typography.titleMedium.fontSize)
            }
        }
    }
}

/**
 * Draws one 110dp tile. Clipping comes before the background and click modifiers, so the tint and
 * the touch area follow the rounded corners.
 */
@Composable
private fun DupPhoto(item: ImageItem, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(110.dp).clip(RoundedCornerShape(6.dp))
            .background(if (selected) MaterialTheme.colorScheme.error.copy(alpha = 0.35f) else Color.Transparent)
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = item.uri, contentDescription = item.displayName,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
        )
        if (selected) {
            // A rounded shape at 50 percent makes a circular tick badge in the top-right corner,
            // shown only for selected tiles.
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp),
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.error
            ) { Text("✓", color = Color.White, style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.fillMaxSize().wrapContentSize(Alignment.Center)) }
        }
        Surface(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth(),
            shape = RoundedCornerShape(0.dp, 0.dp, 6.dp, 6.dp),
            color = Color.Black.copy(alpha = 0.55f)
        ) {
            // The size is divided by 1024 for the label; for example, 1536000 gives 1500 KB.
            Text(
                "${item.size / 1024} KB",
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                color = Color.White, style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// ---------- Trash ----------
@Composable
fun TrashScreen(vm: GalleryViewModel) {
    // `trash` drives both the list and whether the two action buttons are enabled.
    val trash by vm.trash.collectAsState()
    // The context supplies the content resolver that `createDeleteRequest` needs.
    val ctx = LocalContext.current
    // Track uris waiting on the system delete prompt.
    var pendingDelete by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // On `RESULT_OK`, the uris saved before launch are passed to `emptyTrashNowAndClear`. Any
    // other result removes nothing. Either way, the pending list is reset afterwards.
    val deleteLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            vm.emptyTrashNowAndClear(pendingDelete)
        }
        // Clearing here stops a later prompt result from reusing an old uri list.
        pendingDelete = emptyList()
    }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { vm.restoreAllTrash() },
                modifier = Modifier.weight(1f),
                enabled = trash.isNotEmpty()
            ) { Text("Restore all") }
            // Takes uris from `trashUrisResolved` and does nothing if the list is empty. On
            // Android 11 (R) and later, the system prompt asks the user to confirm, and the view
            // model is called only from the launcher callback. Older versions skip the prompt and
            // hand the uris straight to the view model.
            Button(
                onClick = {
                    val uris = vm.trashUrisResolved()
                    if (uris.isEmpty()) return@Button
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On-device delete via system prompt.
                        val pi = MediaStore.createDeleteRequest(
                            ctx.contentResolver, uris
                        )
                        // This must be set before `launch`, because the result callback reads
                        // `pendingDelete` to know what was confirmed.
                        pendingDelete = uris
                        deleteLauncher.launch(
                            IntentSenderRequest.Builder(pi.intentSender).build()
                        )
                    } else {
                        vm.emptyTrashNowAndClear(uris)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = trash.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
            ) { Text("Delete permanently") }
        }

        Spacer(Modifier.height(12.dp))
        if (trash.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Trash is empty.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by `mediaId`, so they keep their identity as entries are
                // restored. `LazyColumn` requires these keys to be unique.
                items(trash.size, key = { idx -> trash[idx].mediaId }) { idx ->
                    val entry = trash[idx]
                    Row {
                        Column(Modifier.weight(1f)) {
                            // A blank display name is shown as "(file)".
                            Text(entry.displayName.ifBlank { "(file)" })
                            // Maps each trash source to a short tag for the subtitle. The `when`
                            // covers all three sources without an else branch.
                            val src = when (entry.source) {
                                TrashSource.DUPLICATE -> "dup"
                                TrashSource.NSFW -> "nsfw"
                                TrashSource.MANUAL -> "manual"
                            }
                            // The age counts whole days since deletedAt. Integer division
                            // truncates, so 36 hours shows "1d".
                            Text("$src · ${(System.currentTimeMillis() - entry.deletedAt) / DateUtils.DAY_IN_MILLIS}d ago",
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // Restores just this entry by wrapping it in a one-item list for
                        // `restoreFromTrash`.
                        Button(onClick = { vm.restoreFromTrash(listOf(entry)) }) { Text("Restore") }
                    }
                }
            }
        }
    }
}

// ---------- Settings ----------
@Composable
fun SettingsScreen(vm: GalleryViewModel) {
    // The screen combines the discovered folders, the saved scopes and the image count into the
    // scope list and the total line.
    val avail by vm.availableFolders.collectAsState()
    val scopes by vm.scopes.collectAsState()
    val images by vm.images.collectAsState()
    // Holds the folders of enabled scopes only. It is rebuilt only when `scopes` changes, not on
    // every recomposition.
    val enabledSet = remember(scopes) { scopes.filter { it.enabled }.map { it.folder }.toSet() }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Text("Folders to scan", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "If none selected, the app scans everything. Toggle folders to narrow the scope.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Rows are keyed by folder name, so a name repeated in `availableFolders` would break
            // the list's unique-key rule.
            items(avail.size, key = { idx -> avail[idx] }) { idx ->
                val folder = avail[idx]
                Row(Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) {
                        Text(folder, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                    }
                    // The switch is on only if its folder is in `enabledSet`. Toggling it sends
                    // the folder and the new value to `toggleScope`, and the switch moves only
                    // after `scopes` emits again.
                    Switch(
                        checked = enabledSet.contains(folder),
                        onCheckedChange = { vm.toggleScope(folder, it) }
                    )
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Text("Sort selected photos", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text("Select photos in the Photos tab, then come here to sort them.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both sort buttons are always enabled; they act on whatever selection the view model
            // holds from the Photos tab.
            Button(
                onClick = { vm.sortSelectedByDate() },
                modifier = Modifier.weight(1f)
            ) { Text("Sort by date") }
            Button(
                onClick = { vm.sortSelectedByAlbum() },
                modifier = Modifier.weight(1f)
            ) { Text("Sort by album") }
        }
        Spacer(Modifier.height(12.dp))
        // Counts the current contents of `images`, so it updates when the scope changes what the
        // view model loads.
        Text(
            "Total photos in scope: ${images.size}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
