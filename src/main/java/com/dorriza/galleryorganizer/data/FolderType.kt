/*
 * Two categories a FolderEntity can hold in its type field.
 */
package com.dorriza.galleryorganizer.data

enum class FolderType { BUSINESS, PERSONAL }
