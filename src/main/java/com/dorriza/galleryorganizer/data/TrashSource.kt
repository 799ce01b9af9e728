package com.dorriza.galleryorganizer.data

/**
 * Where a trash row came from; the Trash screen labels each row with it.
 */
enum class TrashSource { DUPLICATE, NSFW, MANUAL }
