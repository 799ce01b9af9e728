/*
 * Tells whether a group matched by identical bytes or close hashes.
 */
package com.dorriza.galleryorganizer.data

enum class DuplicateKind { EXACT, SIMILAR }
