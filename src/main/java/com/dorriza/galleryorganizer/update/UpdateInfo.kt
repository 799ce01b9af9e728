package com.dorriza.galleryorganizer.update

/**
 * What the update manifest offers: the version and where its APK is.
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String
)
