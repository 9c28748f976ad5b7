/*
 * Plain notice line in a chat: shows the message content in tvNotify and handles no clicks or long
 * presses.
 */
package com.meltabex.station01.msgType

import android.content.Context
import android.widget.TextView
import com.colorful.library.widget.BaseLayout
import com.meltabex.station01.R
import com.meltabex.station01.entity.msg.MsgBean

/**
 * 通知类型
 */
class MsgNotify(context: Context, val msgBean: MsgBean) : BaseLayout(context) {

    init {
        findViewById<TextView>(R.id.tvNotify).text = msgBean.content
    }

    override fun getLayoutId(): Int = R.layout.msg_chat_notify
}
