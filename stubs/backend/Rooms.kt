// Stand-in for the app's backend server (not the real one): live chat rooms and anchors.
// Room id = anchor uid = member_id.
package standin

/** Moderation rule M: may the caller moderate this room? */
private fun mayModerate(caller: User, roomId: String) = caller.role in listOf(1, 2, 5) || (caller.role == 3 && roomId == caller.uid)

/** Moderation rule M: is the target out of the caller's reach? */
private fun isProtected(target: User, caller: User) = target.role in listOf(1, 2, 4, 5) || (target.role == 3 && caller.role == 3)

private fun Call.room(id: String) = w.rooms[id] ?: fail(404, "直播间不存在")

private fun Call.anchor() = w.users[p("member_id")]?.takeIf { it.role == 3 } ?: fail(404, "主播不存在")

/** POST /standin/room_notice: a system message pushed to the room sockets, not stored. */
fun roomNotice(c: Call): Any {
    val room = c.room(c.p("room_id"))
    val m = Msg().apply {
        mid = c.w.next("mid"); from = "0"; to = room.id; type = "room"; content = c.p("content")
        content_type = "system"; sub_type = "notice"; platform = "1"; timestamp = now()
    }
    pushRoom("room_msg") { msgJson(c.w, m, it) }
    return msgJson(c.w, m, c.base)
}

internal fun Routes.rooms() {
    "send_room" { c ->
        val me = c.user()
        val room = c.room(c.p("to"))
        if (me.uid in room.muted) fail(403, "您已被禁言")
        val content = c.p("content").trim()
        if (content.isEmpty()) fail(400, "消息不能为空")
        if (c.p("content_type").ifEmpty { "txt" } != "txt") fail(400, "不支持的消息类型")
        val m = Msg().apply { mid = c.w.next("mid"); from = me.uid; to = room.id; type = "room"; this.content = content; timestamp = now() }
        room.history += m
        pushRoom("room_msg") { msgJson(c.w, m, it) }
        Ok(msgJson(c.w, m, c.base), "发送成功")
    }
    "get_room_msg/*" { c ->
        val h = c.room(c.arg).history
        val limit = c.p("limit").toIntOrNull()?.coerceIn(1, 200) ?: 20
        val slice = when (c.p("type").ifEmpty { "down" }) {
            "down" -> {
                val end = h.size - ((c.p("page").toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * limit
                if (end <= 0) emptyList() else h.subList((end - limit).coerceAtLeast(0), end)
            }
            "up" -> {
                val i = h.indexOfFirst { it.mid == c.p("mid") }
                if (i < 0) h.takeLast(limit) else h.drop(i + 1).take(limit)
            }
            else -> fail(400, "参数错误")
        }
        fun uids(vararg roles: Int) = c.w.users.values.filter { it.role in roles }.map { it.uid }
        obj(
            "manage" to uids(1, 2), "service" to uids(4), "assistant" to uids(5),
            "data" to slice.map { msgJson(c.w, it, c.base) }
        )
    }
    "del_room_msg" { c ->
        val me = c.user()
        val room = c.w.rooms[c.p("member_id")] ?: fail(404, "消息不存在")
        val m = room.history.find { it.mid == c.p("mid") } ?: fail(404, "消息不存在")
        val sender = c.w.users[m.from]
        if (!mayModerate(me, room.id) || (sender != null && isProtected(sender, me))) fail(403, "无权限")
        room.history.remove(m)
        pushRoom("room_msg_del") { obj("room_id" to room.id, "mid" to listOf(m.mid)) }
        Ok(null, "删除成功")
    }
    "forbidden_speech_live_room" { c ->
        val me = c.user()
        val room = c.room(c.p("room_id"))
        val target = c.userArg()
        if (!mayModerate(me, room.id) || isProtected(target, me)) fail(403, "无权限")
        room.muted += target.uid
        room.history.removeAll { it.from == target.uid }
        pushRoom("room_msg_clear") { obj("room_id" to room.id, "uid" to target.uid) }
        Ok(null, "已禁言")
    }
    "anchor/detail" { c ->
        val u = c.anchor()
        obj("detail" to obj("uid" to u.uid, "member_id" to u.uid, "face" to c.url(u.avatar), "nickname" to u.nickname))
    }
    "anchor/schedule" { c ->
        val u = c.anchor()
        c.w.matches.values.filter { it.state == 0 }.sortedBy { it.kickoff }
            .flatMap { m -> m.streams.filter { it.anchor == u.uid }.map { liveJson(c, m, it) } }
    }
    "anchor/live_list" { c ->
        c.w.matches.values.filter { it.state > 0 }.sortedBy { it.kickoff }
            .flatMap { m -> m.streams.map { liveJson(c, m, it) } }.sortedByDescending { it.getIntValue("viewer") }
    }
}
