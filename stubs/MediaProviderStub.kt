/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks.
 * Registered by the start and the tests with Robolectric.setupContentProvider(MediaProviderStub::class.java, "media");
 * the app's own code never names it. It indexes the image files under the external storage's
 * Pictures and DCIM that exist when it is created (and those the media scanner shadow hands it
 * later) into an in-memory SQLite table, and serves them as MediaStore.Images rows.
 */
package stubs

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, " +
                "_display_name TEXT, relative_path TEXT, bucket_display_name TEXT, " +
                "date_added INTEGER, _size INTEGER, mime_type TEXT)"
        )
        current = this
        for (dir in listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM)) {
            Environment.getExternalStoragePublicDirectory(dir).walkTopDown()
                .filter { it.isFile }.forEach { index(it) }
        }
        return true
    }

    /** Adds [file] as an image row, or finds its row; null when it is no image. */
    fun index(file: File): Uri? {
        val mime = MIME_TYPES[file.extension.lowercase()] ?: return null
        if (!file.isFile) return null
        val values = rowValues(file).apply { put(MediaStore.MediaColumns.MIME_TYPE, mime) }
        var id = db.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        if (id == -1L) {
            id = DatabaseUtils.longForQuery(db, "SELECT _id FROM images WHERE _data = ?", arrayOf(file.path))
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    }

    private fun rowValues(file: File) = ContentValues().apply {
        put(MediaStore.MediaColumns.DATA, file.path)
        put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        put(MediaStore.MediaColumns.RELATIVE_PATH, file.parentFile!!.relativeTo(root()).path + "/")
        put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.parentFile!!.name)
        put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000)
        put(MediaStore.MediaColumns.SIZE, file.length())
    }

    // The external storage root, where RELATIVE_PATH starts: the parent of the public directories.
    private fun root() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!

    private fun idOf(uri: Uri): String? = uri.lastPathSegment?.takeIf { s -> s.all { it.isDigit() } }

    private fun dataOf(uri: Uri): File? {
        val id = idOf(uri) ?: return null
        return db.rawQuery("SELECT _data FROM images WHERE _id = ?", arrayOf(id)).use {
            if (it.moveToFirst()) File(it.getString(0)) else null
        }
    }

    // A collection uri lists every row; an item uri (…/media/ID) only its own row. Its columns
    // _display_name and _size are also what OpenableColumns names.
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val id = idOf(uri) ?: return db.query("images", projection, selection, selectionArgs, null, null, sortOrder)
        return db.query(
            "images", projection, DatabaseUtils.concatenateWhere(selection, "_id = ?"),
            DatabaseUtils.appendSelectionArgs(selectionArgs, arrayOf(id)), null, null, sortOrder
        )
    }

    override fun getType(uri: Uri): String? = dataOf(uri)?.let { MIME_TYPES[it.extension.lowercase()] }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /** A new RELATIVE_PATH moves the file there (under the external storage) and its row with it. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val relativePath = values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: return 0
        val from = dataOf(uri) ?: return 0
        val dest = File(File(root(), relativePath), from.name)
        dest.parentFile!!.mkdirs()
        if (dest != from && (dest.exists() || !from.renameTo(dest))) return 0
        return db.update("images", rowValues(dest), "_id = ?", arrayOf(idOf(uri)))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val file = dataOf(uri) ?: return 0
        file.delete()
        return db.delete("images", "_id = ?", arrayOf(idOf(uri)))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(dataOf(uri) ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.parseMode(mode))

    /**
     * MediaStore.createWriteRequest / createDeleteRequest land here: the answer is a PendingIntent
     * for a consent screen, action "stubs.media.<method>". Whoever drives the app (the start or a
     * test) answers it by delivering RESULT_OK or RESULT_CANCELED to the activity that launched it.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val consent = Intent("stubs.media.$method")
        return Bundle().apply {
            putParcelable(
                MediaStore.EXTRA_RESULT,
                PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE)
            )
        }
    }

    companion object {
        /** The provider last created; the media scanner shadow indexes into it. */
        var current: MediaProviderStub? = null

        private val MIME_TYPES = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
            "gif" to "image/gif", "webp" to "image/webp"
        )
    }
}
