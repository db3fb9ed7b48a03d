/*
 * Stands in for MediaStore by registering under its authority. Insert hands out a numbered Uri and
 * records the display name. openFile then maps that Uri's last segment to a file in a temporary
 * folder, so an insert must come before a write.
 */
package com.rallanex.modelavcisi

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File
import kotlin.io.path.createTempDirectory

/** MediaStore for the tests (Robolectric has none): each inserted row is a file in a temporary folder. */
class TestMediaStore : ContentProvider() {
    /**
     * Display names by Uri, kept public so tests can check what was inserted.
     */
    val names = mutableMapOf<Uri, String>()
    private val dir = createTempDirectory("media").toFile()

    fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, "${names.size + 1}").also { names[it] = values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * Always reports one changed row, without storing anything.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    /**
     * Removes only the name, and the file stays on disk.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (names.remove(uri) != null) 1 else 0
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * Must run before the code under test, so that content resolver calls for MediaStore reach
         * this provider.
         */
        fun install(): TestMediaStore = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
