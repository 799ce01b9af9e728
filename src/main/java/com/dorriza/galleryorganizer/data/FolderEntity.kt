/*
 * Room row in the "folders" table; leaving id 0 lets Room generate it, and created stamps
 * construction time in milliseconds.
 */
package com.dorriza.galleryorganizer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "folders")
data class FolderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val type: FolderType,
    val relativePath: String,
    val created: Long = System.currentTimeMillis()
)
