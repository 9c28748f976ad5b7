/*
 * Turns a Uri into a file system path. Uris with no scheme or a file scheme give their path.
 * Content Uris give the provider's DATA column when it holds a value. Otherwise the content is
 * copied into the cache directory.
 */
package app.attrs.common.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object FileUtils {

    fun getFilePath(ctx: Context, uri: Uri?): String? {
        // uri must be non-null; the !! throws otherwise.
        val u = uri!!
        if (u.scheme == null || u.scheme == ContentResolver.SCHEME_FILE) return u.path
        ctx.contentResolver.query(u, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0 && !it.isNull(index)) return it.getString(index)
            }
        }
        // The copy is named by the last path segment, or by the current time if there is none. A
        // file of the same name is overwritten.
        val file = File(ctx.cacheDir, u.lastPathSegment ?: "share_${System.currentTimeMillis()}")
        ctx.contentResolver.openInputStream(u)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file.path
    }
}
