/*
 * Shows a file's name, size and type icon from the path and remark extras, and offers to open the
 * file in another app through ACTION_VIEW.
 */
package com.meltabex.station01.module.chat

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import app.attrs.helper.ImageUrls
import com.alibaba.fastjson.JSON
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.msgType.fileTypeIcon
import java.io.File

class FileBrowserActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_file_browser

    private var path: String = ""

    override fun initData() {
        path = intent.getStringExtra("path").orEmpty()
        val json = try {
            // remark is read as JSON. A parse failure leaves json null, so the name falls back to
            // the path's last segment and the size to empty text.
            JSON.parseObject(intent.getStringExtra("remark"))
        } catch (e: Exception) {
            null
        }
        findViewById<TextView>(R.id.tvFileName).text = json?.getString("fileName") ?: File(path).name
        findViewById<TextView>(R.id.tvFileSize).text = json?.getString("fileSize").orEmpty()
        findViewById<ImageView>(R.id.ivFileType).setImageResource(fileTypeIcon(json?.getString("fileType")))
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvOpen).setOnClickListener {
            // A path starting with "/" is opened as a local file; anything else is made into a
            // full server url by ImageUrls.fullUrl. If no app can handle it, the exception is
            // caught and a toast is shown.
            val uri = if (path.startsWith("/")) Uri.fromFile(File(path)) else Uri.parse(ImageUrls.fullUrl(path))
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (e: Exception) {
                showToast("没有可以打开该文件的应用")
            }
        }
    }
}
