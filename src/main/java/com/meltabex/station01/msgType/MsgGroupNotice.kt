/*
 * Group-notice bubble in a chat: shows the message content and, on tap, opens
 * GroupNoticeDetailsActivity with the whole MsgBean under "data". Unlike MsgText, it sets no
 * long-press menu.
 */
package com.meltabex.station01.msgType

import android.content.Context
import android.widget.TextView
import com.colorful.library.widget.BaseLayout
import com.meltabex.station01.R
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.group.GroupNoticeDetailsActivity
import org.jetbrains.anko.startActivity

/**
 * 群公告类型
 */
class MsgGroupNotice(context: Context, val msgBean: MsgBean) : BaseLayout(context) {

    init {
        findViewById<TextView>(R.id.tvNoticeContent).text = msgBean.content
        setOnClickListener {
            context.startActivity<GroupNoticeDetailsActivity>("data" to msgBean)
        }
    }

    override fun getLayoutId(): Int = R.layout.msg_chat_group_notice
}
