/*
 * Names the four top-level screens the app's UI can show.
 */
package com.dorriza.galleryorganizer.ui

enum class Screen { PHOTOS, DUPLICATES, TRASH, SETTINGS }
