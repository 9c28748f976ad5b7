/*
 * Builds a share preview dialog. create fills in the sender name, then either a one-message
 * preview or a message count, and a row of avatars loaded with Glide. buildDialog then wires the
 * confirm button. Cancel only dismisses.
 */
package app.attrs.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.attrs.helper.ImageUrls
import com.bumptech.glide.Glide
import com.meltabex.station01.R
import com.meltabex.station01.entity.msg.MsgBean
import lib.common.ui.util.CommonUtils

class ShareDialog(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_share)
        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
    }

    /** The one message is previewed when shareMsg is given; otherwise only the count is shown. */
    fun create(
        shareMsg: MsgBean?,
        multipleShareDataImgList: Array<String?>,
        nickname: String?,
        multipleShareDataCount: Int,
        type: String? = null,
        defaultAvatars: List<Int>? = null
    ): ShareDialog {
        findViewById<TextView>(R.id.tvShareName).text = nickname
        val content = findViewById<TextView>(R.id.tvShareContent)
        val count = findViewById<TextView>(R.id.tvShareCount)
        if (shareMsg != null) {
            content.text = preview(shareMsg)
            content.visibility = View.VISIBLE
            count.visibility = View.GONE
        } else {
            // The number is followed by a fixed suffix, e.g. 3 gives "3条消息".
            count.text = "${multipleShareDataCount}条消息"
            count.visibility = View.VISIBLE
            content.visibility = View.GONE
        }
        val avatars = findViewById<LinearLayout>(R.id.llShareAvatars)
        // Clears the avatars from an earlier create, so a second call does not add a second set.
        avatars.removeAllViews()
        // Each avatar is a 40 dp square with a 4 dp gap after it, both converted to pixels for
        // this screen.
        val size = CommonUtils.dp2px(context, 40f).toInt()
        val gap = CommonUtils.dp2px(context, 4f).toInt()
        // Each index takes defaultAvatars[i] if it exists, else the group or single default chosen
        // by type. For example, two urls with one default give that default to the first and the
        // type default to the second.
        multipleShareDataImgList.forEachIndexed { i, url ->
            val placeholder = defaultAvatars?.getOrNull(i)
                ?: if (type == "group") R.mipmap.icon_default_group_avatar else R.mipmap.icon_default_avatar
            val image = ImageView(context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            avatars.addView(image, LinearLayout.LayoutParams(size, size).apply { marginEnd = gap })
            // The placeholder also serves as the error image, so a pending or failed load shows
            // it. fullUrl adds the API host to relative paths.
            Glide.with(context).load(ImageUrls.fullUrl(url)).placeholder(placeholder).error(placeholder).into(image)
        }
        return this
    }

    fun buildDialog(onConfirm: (View) -> Unit): Dialog {
        // The confirm click does not dismiss the dialog; onConfirm must do that if needed.
        findViewById<View>(R.id.tvConfirm).setOnClickListener { onConfirm(it) }
        return this
    }

    /**
     * Media types map to fixed bracketed labels. Any other type shows the message content, which
     * may be null.
     */
    private fun preview(msg: MsgBean): String? = when (msg.content_type) {
        "img" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "file" -> "[文件]"
        else -> msg.content
    }
}
