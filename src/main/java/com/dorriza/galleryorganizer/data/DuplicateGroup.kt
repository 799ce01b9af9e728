/*
 * One set of matching images and how they matched.
 */
package com.dorriza.galleryorganizer.data

data class DuplicateGroup(
    val kind: DuplicateKind,
    val images: List<ImageItem>
)
