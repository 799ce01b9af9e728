/*
 * One row per folder key, holding whether that folder is enabled.
 */
package com.dorriza.galleryorganizer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scan_scope")
data class ScanScopeEntity(
    @PrimaryKey val folder: String,
    val enabled: Boolean
)
