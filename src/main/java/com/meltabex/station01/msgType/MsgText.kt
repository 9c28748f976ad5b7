/*
 * Text bubble that draws content through EmojiTextView, plus showMsgMenu, the long-press menu
 * shared by the bubbles. The menu items come from ImageUrls.getMenuItems with an admin flag. The
 * menu is anchored on the bubble, and each chosen item is routed to the host's ChatActionListener.
 */
package com.meltabex.station01.msgType

import android.content.Context
import android.view.View
import app.attrs.helper.ImageUrls
import app.attrs.listener.ChatActionListener
import app.attrs.widget.pop.PopItem
import app.attrs.widget.pop.PopItemClickListener
import app.attrs.widget.pop.PopMenuBuilder
import com.colorful.library.widget.BaseLayout
import com.meltabex.station01.R
import com.meltabex.station01.entity.AdminBean
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.widget.EmojiTextView

/**
 * 文本类型
 */
class MsgText(context: Context, val msgBean: MsgBean, adminBean: AdminBean? = null) : BaseLayout(context) {

    init {
        val tvContent = findViewById<EmojiTextView>(R.id.tvContent)
        tvContent.setEmojiText(msgBean.content)
        // The long press is caught on the text view itself, while this, the whole MsgText layout,
        // is passed as the menu's anchor.
        tvContent.setOnLongClickListener { showMsgMenu(context, this, msgBean, adminBean) }
    }

    override fun getLayoutId(): Int = R.layout.msg_chat_txt
}

/**
 * The long-press menu of a message bubble, as MsgPhoto/MsgVideo show it: each item goes to the
 * host's ChatActionListener (nothing happens when the host is not one). Always consumes the press.
 */
internal fun showMsgMenu(context: Context, anchor: View, msgBean: MsgBean, adminBean: AdminBean?): Boolean {
    PopMenuBuilder(context)
        .setItems(ImageUrls.getMenuItems(context, msgBean, adminBean?.isAdmin == true))
        .setOnItemClickListener(object : PopItemClickListener {
            override fun onItemClick(item: PopItem) {
                // The host is checked on each click, not when the menu is built.
                val listener = context as? ChatActionListener ?: return
                when (item.type) {
                    PopItem.Type.Delete -> listener.deleteMsg(msgBean)
                    PopItem.Type.DeleteAll -> listener.deleteAllMsg(msgBean)
                    PopItem.Type.WithDraw -> listener.withdrawMsg(msgBean)
                    PopItem.Type.Forward -> listener.forwardMsg(msgBean)
                    PopItem.Type.Collection -> listener.collectMsg(msgBean)
                    PopItem.Type.Quote -> listener.quoteMsg(msgBean)
                    PopItem.Type.MultipleSelect -> {
                        // Marked before selectMultiple, so the host already finds this message
                        // checked when it enters multi-select.
                        msgBean.isChecked = true
                        listener.selectMultiple()
                    }
                    else -> {}
                }
            }
        })
        .show(anchor, false, msgBean.orientation)
    return true
}
