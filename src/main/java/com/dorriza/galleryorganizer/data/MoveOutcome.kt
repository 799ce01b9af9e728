/*
 * Three results of a move: a moved count, an IntentSender with the URIs needing permission, or a
 * failure message.
 */
package com.dorriza.galleryorganizer.data

import android.content.IntentSender
import android.net.Uri

sealed class MoveOutcome {
    data class Success(val moved: Int) : MoveOutcome()
    data class NeedPermission(val intentSender: IntentSender, val uris: List<Uri>) : MoveOutcome()
    data class Failed(val message: String) : MoveOutcome()
}
