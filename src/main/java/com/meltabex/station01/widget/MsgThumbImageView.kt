package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File

class MsgThumbImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatImageView(ctx, attrs) {
    private var loadPath: String? = null

    /**
     * Loads the local file at `path` when it exists on this device (not for messages sent from
     * another device), else `url`. A width/height of 0 keeps the image's own size.
     */
    fun load(url: String?, path: String?, width: Int, height: Int, placeholder: Int, isOtherDevice: Boolean) {
        loadPath = path
        val source: Any? = if (!isOtherDevice && !path.isNullOrEmpty() && File(path).exists()) File(path) else url
        var options = RequestOptions().placeholder(placeholder).error(placeholder)
        if (width > 0 && height > 0) options = options.override(width, height)
        Glide.with(context).load(source).apply(options).into(this)
    }

    fun getLoadPath(): String? = loadPath
}
