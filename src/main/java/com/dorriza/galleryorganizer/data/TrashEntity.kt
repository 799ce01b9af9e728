/*
 * Room trash row keyed by mediaId, one per media item, with its path, size, deletion time and
 * source.
 */
package com.dorriza.galleryorganizer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "trash_items")
data class TrashEntity(
    @PrimaryKey val mediaId: Long,
    val displayName: String,
    val absolutePath: String,
    val size: Long,
    val deletedAt: Long,
    val source: TrashSource
)
