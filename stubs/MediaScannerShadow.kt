/*
 * Stand-in for the media scanner: Robolectric's own MediaScannerConnection shadow only records
 * the paths and never calls back. This one indexes each scanned file into MediaProviderStub and
 * calls the completion callback with the file's content uri (null when it is no image).
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package stubs

import android.content.Context
import android.media.MediaScannerConnection
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaScannerConnection::class)
class MediaScannerShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(
            context: Context, paths: Array<String>, mimeTypes: Array<String>?,
            callback: MediaScannerConnection.OnScanCompletedListener?
        ) {
            for (path in paths) callback?.onScanCompleted(path, MediaProviderStub.current?.index(File(path)))
        }
    }
}
