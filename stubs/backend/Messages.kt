// Stand-in for the app's backend server (not the real one): stored messages, forward and revoke
// and the chat_msg / chat_revoke socket frames.
package standin

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

/** MsgBean as the app parses it (room messages and stored conversation messages). */
fun msgJson(w: World, m: Msg, base: String): JSONObject {
    val u = w.users[m.from]
    val g = if (m.type == "group") w.groups[m.to] else null
    return obj(
        "mid" to m.mid, "from" to m.from, "from_name" to (g?.names?.get(m.from) ?: u?.nickname), "nickname" to u?.nickname,
        "avatar" to u?.let { absUrl(base, it.avatar) }, "to" to m.to, "to_name" to (g?.name ?: w.users[m.to]?.nickname),
        "type" to m.type, "content" to absUrl(base, m.content), "content_type" to m.content_type, "sub_type" to m.sub_type,
        "remark" to m.remark.ifEmpty { null }?.let { absUrl(base, it) }, "platform" to m.platform.ifEmpty { null },
        "timestamp" to m.timestamp.toInt(), "roomId" to if (m.type == "room") "room-${m.to}" else null
    )
}

/** Users of a conversation: the group's members, or the two users of a pair key. */
fun participants(w: World, key: String): List<String> = w.groups[key]?.members ?: key.split("_")

/** Every stored conversation message the user takes part in, oldest first (sent as chat_msg when their socket opens). */
fun chatHistory(w: World, u: User): List<Msg> =
    w.conversations.filterKeys { u.uid in participants(w, it) }.values.flatten().sortedBy { it.mid.toLong() }

private fun jsonArray(s: String): List<JSONObject> {
    val a = try {
        JSON.parseArray(s)
    } catch (e: Exception) {
        null
    }
    if (a.isNullOrEmpty()) fail(400, "参数错误")
    return a.map { it as? JSONObject ?: fail(400, "参数错误") }
}

internal fun Routes.messages() {
    "message/forward" { c ->
        val me = c.user()
        val items = jsonArray(c.p("message"))
        if (items.any { it.getString("content").isNullOrEmpty() || it.getString("content_type").isNullOrEmpty() }) fail(400, "参数错误")
        val targets = jsonArray(c.p("to")).map { t ->
            val id = t.getString("id").orEmpty()
            when (t.getString("type")) {
                "friend" -> {
                    if (id !in me.friends) fail(403, "对方不是您的好友")
                    Triple(pairKey(me.uid, id), id, "friend")
                }
                "group" -> {
                    val g = c.w.groups[id] ?: fail(404, "群不存在")
                    if (me.uid !in g.members) fail(403, "您不是该群成员")
                    if (g.muted(me.uid)) fail(403, "您已被禁言")
                    if (g.forbid_talk == 1 && !g.manages(me.uid)) fail(403, "全员禁言中")
                    Triple(id, id, "group")
                }
                else -> fail(400, "参数错误")
            }
        }
        for ((key, to, type) in targets) for (item in items) {
            val m = Msg().apply {
                mid = c.w.next("mid"); from = me.uid; this.to = to; this.type = type; content = item.getString("content")
                content_type = item.getString("content_type"); remark = item.getString("remark").orEmpty(); timestamp = now()
            }
            c.w.conversations.getOrPut(key) { mutableListOf() } += m
            pushChat(participants(c.w, key), "chat_msg") { base -> msgJson(c.w, m, base) }
        }
        Ok(null, "转发成功")
    }
    "revoke" { c ->
        val me = c.user()
        val to = c.p("to")
        // The chat is found from `to`: a group id, or else the friend pair (the app always sends type 2).
        val g = c.w.groups[to]
        if (g != null && me.uid !in g.members) fail(403, "您不是该群成员")
        val key = if (g != null) to else pairKey(me.uid, to)
        val m = c.w.conversations[key]?.find { it.mid == c.p("mid") } ?: fail(404, "消息不存在")
        if (m.revoked) fail(400, "消息已撤回")
        if (m.from != me.uid && g?.manages(me.uid) != true) fail(403, "无权撤回该消息")
        m.revoked = true
        m.content_type = "notice"
        m.sub_type = "notice"
        m.content = "此消息已撤回"
        pushChat(participants(c.w, key), "chat_revoke") { obj("to" to m.to, "type" to m.type, "mid" to m.mid) }
        Ok(null, "已撤回")
    }
}
