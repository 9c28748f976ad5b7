package com.meltabex.station01.msgType

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.colorful.library.widget.BaseLayout
import com.meltabex.station01.R
import com.meltabex.station01.entity.AdminBean
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.FileBrowserActivity
import org.jetbrains.anko.startActivity

/**
 * 文件类型
 */
class MsgFile(context: Context, val msgBean: MsgBean, adminBean: AdminBean? = null) : BaseLayout(context) {

    init {
        // remark is JSON with fileName, fileSize and fileType; a remark that is not JSON leaves
        // the layout defaults.
        try {
            val json = JSON.parseObject(msgBean.remark)
            findViewById<TextView>(R.id.tvFileName).text = json.getString("fileName").orEmpty()
            findViewById<TextView>(R.id.tvFileSize).text = json.getString("fileSize").orEmpty()
            findViewById<ImageView>(R.id.ivFileType).setImageResource(fileTypeIcon(json.getString("fileType")))
        } catch (e: Exception) {
        }
        setOnClickListener {
            context.startActivity<FileBrowserActivity>("path" to msgBean.content, "remark" to msgBean.remark)
        }
        setOnLongClickListener { showMsgMenu(context, this, msgBean, adminBean) }
    }

    override fun getLayoutId(): Int = R.layout.msg_chat_file
}

/** The icon of a file message by the fileType of its remark; unknown types get icon_undefine. */
fun fileTypeIcon(fileType: String?): Int = when (fileType) {
    "word" -> R.mipmap.icon_word
    "excel" -> R.mipmap.icon_excel
    "ppt" -> R.mipmap.icon_ppt
    "pdf" -> R.mipmap.icon_pdf
    "zip" -> R.mipmap.icon_zip
    "txt" -> R.mipmap.icon_txt
    else -> R.mipmap.icon_undefine
}
