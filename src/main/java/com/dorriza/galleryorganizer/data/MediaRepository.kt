package com.dorriza.galleryorganizer.data

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Repository for all MediaStore interactions.
 */
class MediaRepository(private val context: Context) {

    private val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    // ── Query ────────────────────────────────────────────────────────────────

    /**
     * Query all images from MediaStore, optionally restricted to [enabledScopes].
     * An empty [enabledScopes] set means no restriction: every image is returned.
     */
    suspend fun queryImages(enabledScopes: Set<String>): List<ImageItem> =
        withContext(Dispatchers.IO) {
            val images = mutableListOf<ImageItem>()

            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.SIZE
            )
            // No selection at query level; the folder-level filter is done in-memory.
            val order = "${MediaStore.Images.Media.DATE_ADDED} DESC"

            context.contentResolver.query(collection, projection, null, null, order)?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val pathCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
                val absPathCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                val bucketCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    val uri = ContentUris.withAppendedId(collection, id)
                    // A null display name falls back to "image_" plus the row id, so the name is
                    // never null.
                    val name = cursor.getString(nameCol) ?: "image_$id"
                    val path = cursor.getString(pathCol) ?: ""
                    val absPath = cursor.getString(absPathCol) ?: ""
                    val bucket = cursor.getString(bucketCol) ?: ""
                    val dateAdded = cursor.getLong(dateCol)
                    val size = cursor.getLong(sizeCol)

                    val item = ImageItem(id, uri, name, path, absPath, bucket, dateAdded, size)

                    // Filter by enabled scopes (folder-level)
                    if (enabledScopes.isEmpty() || enabledScopes.contains(item.folderName)) {
                        images.add(item)
                    }
                }
            }
            images
        }

    /**
     * Reads name and size of the photos picked in the system picker through OpenableColumns,
     * tagged "picked".
     */
    suspend fun queryPicked(uris: List<Uri>): List<ImageItem> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis() / 1000
        uris.mapNotNull { uri ->
            val cols = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            context.contentResolver.query(uri, cols, null, null, null)?.use { c ->
                if (!c.moveToFirst()) return@use null
                val id = ContentUris.parseId(uri)
                ImageItem(id, uri, c.getString(0) ?: "image_$id", "", "", "", now, c.getLong(1), "picked")
            }
        }
    }

    // ── Folder discovery ─────────────────────────────────────────────────────

    /**
     * List the names of all sub-directories of the public Pictures and DCIM directories,
     * sorted and without duplicates.
     */
    fun discoverFolders(): List<String> {
        val folders = mutableSetOf<String>()
        val pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

        for (base in listOf(pictureDir, dcimDir)) {
            if (base.exists()) {
                // listFiles returns null for an unreadable directory. Only direct children are
                // taken, and a name found under both Pictures and DCIM appears once.
                base.listFiles()?.filter { it.isDirectory }?.forEach {
                    folders.add(it.name)
                }
            }
        }
        return folders.sorted()
    }

    // ── Move ─────────────────────────────────────────────────────────────────

    /**
     * On API 30+, builds a [MediaStore.createWriteRequest] for the URIs of [images] and returns
     * a [MoveOutcome.NeedPermission] with its intent sender and the URIs.
     *
     * On API ≤ 29 returns [MoveOutcome.Success] with a count of 0.
     */
    suspend fun requestMove(images: List<ImageItem>): MoveOutcome =
        withContext(Dispatchers.IO) {
            val uris = images.map { it.uri }

            // Below API 30 no write request is built and nothing is moved here; the move happens
            // in performMove through file operations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val pendingIntent = MediaStore.createWriteRequest(context.contentResolver, uris)
                return@withContext MoveOutcome.NeedPermission(pendingIntent.intentSender, uris)
            }

            return@withContext MoveOutcome.Success(0)
        }

    /**
     * Actually move [images] to [targetFolder] under Pictures/.
     * Returns the number of images successfully moved.
     */
    suspend fun performMove(images: List<ImageItem>, targetFolder: String): Int =
        withContext(Dispatchers.IO) {
            var movedCount = 0
            for (item in images) {
                try {
                    // An exception on one image is dropped so the rest of the list is still
                    // processed; it just isn't counted.
                    if (doMove(item, targetFolder)) movedCount++
                } catch (_: Exception) {
                }
            }
            // Pauses 800 ms only when at least one image moved; an empty list, or a run where
            // every move failed, returns at once.
            if (movedCount > 0) delay(800)
            movedCount
        }

    /**
     * Sort all [images] by their date added into Pictures/{YYYY-MM}/ sub-folders.
     * Returns count of moved images.
     */
    suspend fun sortByDate(images: List<ImageItem>): Int = withContext(Dispatchers.IO) {
        var movedCount = 0
        val sdf = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.US)
        for (item in images) {
            // DATE_ADDED holds seconds and Date wants milliseconds, hence the factor of 1000. The
            // month comes from the default time zone, and Locale.US keeps the digits ASCII so
            // names always look like "2024-03"-style "yyyy-MM".
            val folderName = sdf.format(java.util.Date(item.dateAdded * 1000L))
            try {
                if (doMove(item, folderName)) movedCount++
            } catch (_: Exception) { }
        }
        if (movedCount > 0) delay(800)
        movedCount
    }

    /**
     * Sort all [images] into sub-folders named after their bucket, or their folder when the
     * bucket is empty. Returns count of moved images.
     */
    suspend fun sortByAlbum(images: List<ImageItem>): Int = withContext(Dispatchers.IO) {
        var movedCount = 0
        for (item in images) {
            // A slash would open a nested directory under Pictures, so it becomes an underscore:
            // bucket "a/b" goes to "Pictures/a_b/".
            val albumName = item.bucket.ifEmpty { item.folderName }.replace("/", "_")
            try {
                if (doMove(item, albumName)) movedCount++
            } catch (_: Exception) { }
        }
        if (movedCount > 0) delay(800)
        movedCount
    }

    private suspend fun doMove(image: ImageItem, targetFolder: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+: use ContentResolver.update() with scoped storage
            val values = ContentValues().apply {
                // RELATIVE_PATH ends with a slash. A targetFolder given to performMove is not
                // sanitised, so a slash in it makes nested folders.
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$targetFolder/")
            }
            // update returns the number of rows changed; 0 is reported as a failed move, not an
            // exception.
            val updated = context.contentResolver.update(image.uri, values, null, null)
            return updated > 0
        } else {
            // Android 10 and below: use direct file operations
            return doLegacyMove(image, targetFolder)
        }
    }

    /** File-based move using java.io + MediaStore scan. */
    private suspend fun doLegacyMove(image: ImageItem, targetFolder: String): Boolean {
        var source = if (image.absolutePath.isNotEmpty()) File(image.absolutePath) else null
        // Fall back to a search by display name when the stored path is missing or stale
        if (source == null || !source.exists()) source = findLegacyFile(image.displayName)
        if (source == null || !source.exists()) return false

        val destDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            targetFolder
        )
        // The result of mkdirs is ignored; a folder that could not be made shows up as renameTo
        // returning false.
        if (!destDir.exists()) destDir.mkdirs()

        var dest = File(destDir, source.name)
        // A file already in the target folder is counted as moved without touching it.
        if (dest.absolutePath == source.absolutePath) return true
        // renameTo would replace another file of the same name; this one takes "name (n).ext".
        var n = 0
        while (dest.exists()) {
            dest = File(destDir, "${source.nameWithoutExtension} (${++n})${source.name.removePrefix(source.nameWithoutExtension)}")
        }

        val moved = source.renameTo(dest)
        if (moved) {
            try {
                // The old row still points at the source path; dropping it, then scanning dest,
                // registers the file at its new location. If the delete throws, the move still
                // counts.
                context.contentResolver.delete(image.uri, null, null)
            } catch (_: Exception) {
                // Best-effort only
            }
            scanFileBlocking(dest.absolutePath)
        }
        return moved
    }

    // ── Delete ───────────────────────────────────────────────────────────────

    /**
     * Delete URIs from MediaStore, ignoring failures of single URIs.
     * Returns the number of rows deleted.
     */
    suspend fun deleteNow(uris: List<Uri>): Int = withContext(Dispatchers.IO) {
        var deleted = 0
        for (uri in uris) {
            try {
                // delete returns the rows removed, so a URI with no row adds 0.
                deleted += context.contentResolver.delete(uri, null, null)
            } catch (_: Exception) {
                // Best-effort
            }
        }
        deleted
    }

    /** Asks the media scanner to index every file under Pictures and DCIM, one at a time. */
    suspend fun rescanDevice() = withContext(Dispatchers.IO) {
        for (dir in listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM)) {
            Environment.getExternalStoragePublicDirectory(dir).walkTopDown()
                .filter { it.isFile }.forEach { scanFileBlocking(it.absolutePath) }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Suspends until [MediaScannerConnection.scanFile] calls its completion callback, or
     * resumes immediately if the call throws.
     */
    private suspend fun scanFileBlocking(path: String) {
        // The callback and the catch both check isActive, so the coroutine is resumed at most once
        // and never after cancellation.
        suspendCancellableCoroutine { cont ->
            try {
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(path),
                    null
                ) { _, _ ->
                    if (cont.isActive) {
                        cont.resume(Unit)
                    }
                }
            } catch (_: Exception) {
                if (cont.isActive) {
                    cont.resume(Unit)
                }
            }
        }
    }

    private fun findLegacyFile(name: String): File? {
        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Matches by file name alone, first hit in walk order, and looks only under Pictures, so a
        // same-named file in another subfolder can be chosen.
        return root.walkTopDown().firstOrNull { it.isFile && it.name == name }
    }

    fun ensureFolder(folderName: String) {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            folderName
        )
        if (!dir.exists()) dir.mkdirs()
    }
}
