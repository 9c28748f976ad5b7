/*
 * Callbacks a chat screen implements for the actions on a message. Each takes the possibly null
 * message bean, except selectMultiple and handleText.
 */
package app.attrs.listener

import com.meltabex.station01.entity.msg.MsgBean

interface ChatActionListener {
    /** type: 1 image, 2 video */
    fun previewMedia(bean: MsgBean?, type: Int)

    fun deleteMsg(bean: MsgBean?)

    fun deleteAllMsg(bean: MsgBean?)

    fun withdrawMsg(bean: MsgBean?)

    fun forwardMsg(bean: MsgBean?)

    fun collectMsg(bean: MsgBean?)

    fun quoteMsg(bean: MsgBean?)

    fun selectMultiple()

    fun handleText(text: String?)
}
