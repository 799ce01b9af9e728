/*
 * Describes one image with its location fields and derives the name of the folder that contains
 * it.
 */
package com.dorriza.galleryorganizer.data

import android.net.Uri

data class ImageItem(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val relativePath: String,
    val absolutePath: String,
    val bucket: String,
    val dateAdded: Long,
    val size: Long,
    /** "device" for MediaStore rows, "picked" for photos from the system picker. */
    val sourceTag: String = "device"
) {
    val folderName: String
        get() {
            // Parent directory name from absolutePath, e.g. "/a/DCIM/Cam/x.jpg" gives "Cam"; a
            // path with no '/' gives empty.
            val fromAbsolute = absolutePath.substringBeforeLast('/', missingDelimiterValue = "")
                .substringAfterLast('/')
            if (fromAbsolute.isNotEmpty()) return fromAbsolute
            // Fallback is the last segment of relativePath, e.g. "DCIM/Cam/" gives "Cam"; an empty
            // result becomes "Root".
            return relativePath.trimEnd('/').substringAfterLast('/').ifEmpty { "Root" }
        }
}
