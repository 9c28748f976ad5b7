/*
 * Helpers for chat messages. fullUrl resolves image paths against the API host. getMenuItems
 * builds the popup menu entries for a message. attach and build set flags on a message and return
 * the same object.
 */
package app.attrs.helper

import android.content.Context
import app.attrs.widget.pop.PopItem
import app.shared.common.net.HostConfig
import com.bumptech.glide.Glide
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.msg.MsgBean

object ImageUrls {

    @JvmStatic
    fun fullUrl(path: String?): String {
        // Null, empty or blank input yields "" rather than the bare host.
        if (path.isNullOrBlank()) return ""
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file:") || path.startsWith("/")) return path
        return HostConfig.apiHost + path
    }

    @JvmStatic
    fun getMenuItems(ctx: Context, bean: MsgBean, isAdmin: Boolean): List<PopItem> {
        val items = arrayListOf(
            PopItem("转发", PopItem.Type.Forward),
            PopItem("收藏", PopItem.Type.Collection),
            PopItem("引用", PopItem.Type.Quote),
            PopItem("多选", PopItem.Type.MultipleSelect),
            PopItem("删除", PopItem.Type.Delete)
        )
        // Withdraw is offered for orientation 1 messages or to admins. It, delete-all and
        // add-emoji are appended after the five fixed entries, in that order.
        if (bean.orientation == 1 || isAdmin) items.add(PopItem("撤回", PopItem.Type.WithDraw))
        if (isAdmin) items.add(PopItem("全部删除", PopItem.Type.DeleteAll))
        if (bean.content_type == "img") items.add(PopItem("添加表情", PopItem.Type.AddEmoji))
        return items
    }

    fun initImageLoader(ctx: Context) {
        // Glide.get creates the Glide singleton on its first call, so later loads skip that setup.
        Glide.get(ctx)
    }

    fun attach(msg: MsgBean, anchorUid: String?): MsgBean {
        msg.anchor = msg.from == anchorUid
        return msg
    }

    fun build(msg: MsgBean, managers: Array<String>?, service: Array<String>?, assistant: Array<String>?): MsgBean {
        // A null role list leaves the flag false. self compares the sender with App.userId.
        msg.manager = managers?.contains(msg.from) == true
        msg.customServer = service?.contains(msg.from) == true
        msg.assistant = assistant?.contains(msg.from) == true
        msg.self = msg.from == App.userId
        return msg
    }
}
