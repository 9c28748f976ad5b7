/*
 * Extensions that format display text and save media. Images come through Glide's file cache and
 * videos through OkClientHelper's download, and copyToMedia copies both into the shared MediaStore
 * collection. Results reach the caller only as a Chinese status message passed to cb.
 */
package com.meltabex.station01.extension

import android.content.ContentValues
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.shared.common.listener.DownloadListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.meltabex.station01.module.chat.toLocalPath
import com.meltabex.station01.net.OkClientHelper
import lib.common.ui.util.CommonUtils
import java.io.File
import java.util.Locale

fun String.formatCount(): String {
    val n = toDoubleOrNull() ?: return this
    if (n < 10000) return this
    // Non-numeric strings and values below 10000 come back unchanged. Larger values are cut, not
    // rounded, to one decimal in units of ten thousand: "123456" gives 123456/1000 = 123.456,
    // floor 123, divided by 10 = 12.3, so the result is "12.3万".
    return String.format(Locale.US, "%.1f万", Math.floor(n / 1000) / 10)
}

/**
 * Wraps an HTML fragment in a page with a device-width, non-zoomable viewport and images capped at
 * full width.
 */
fun String.parseHtmlContent(): String =
    "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">" +
            "<style>img{max-width:100%;height:auto}</style></head><body>" + this + "</body></html>"

/**
 * ctx is not used; the result depends only on external storage reporting MEDIA_MOUNTED.
 */
fun canSaveFiles(ctx: Context): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

fun saveImage(ctx: Context, url: String?, cb: (String) -> Unit) {
    Glide.with(ctx).asFile().load(url).into(object : CustomTarget<File>() {
        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
            val ok = copyToMedia(ctx, resource, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Environment.DIRECTORY_PICTURES, "IMG_${System.currentTimeMillis()}.jpg", "image/jpeg")
            cb(if (ok) "图片已保存" else "保存失败")
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            cb("保存失败")
        }

        override fun onLoadCleared(placeholder: Drawable?) {}
    })
}

fun saveVideo(ctx: Context, url: String, cb: (String) -> Unit) {
    OkClientHelper.downloadFile(url, object : DownloadListener {
        override fun onProgress(progress: Float, url: String) {}

        override fun onFinished() {
            // Reads the downloaded file from toLocalPath(url) and saves it under Movies with the
            // url's own file name.
            val ok = copyToMedia(ctx, File(toLocalPath(url)), MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                Environment.DIRECTORY_MOVIES, CommonUtils.getFileName(url), "video/mp4")
            cb(if (ok) "视频已保存" else "保存失败")
        }

        override fun onFailed() {
            cb("保存失败")
        }
    })
}

@Suppress("DEPRECATION")
private fun copyToMedia(ctx: Context, src: File, collection: Uri, dir: String, name: String, mime: String): Boolean = try {
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        // From Android Q the row is placed by relative path. Earlier versions need an absolute
        // file path in the DATA column, and the public directory is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
        } else {
            val target = Environment.getExternalStoragePublicDirectory(dir).apply { mkdirs() }
            put(MediaStore.MediaColumns.DATA, File(target, name).path)
        }
    }
    // A null uri or stream throws through !!, and like any other exception this makes the function
    // return false.
    val uri = ctx.contentResolver.insert(collection, values)!!
    ctx.contentResolver.openOutputStream(uri)!!.use { out -> src.inputStream().use { it.copyTo(out) } }
    true
} catch (e: Exception) {
    false
}
