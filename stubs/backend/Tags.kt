// Stand-in for the app's backend server (not the real one): the caller's friend tags and their send history.
package standin

/** TagBean. */
private fun tagJson(c: Call, t: Tag) = obj(
    "id" to t.id, "title" to t.title, "count" to t.members.size,
    "users" to t.members.mapNotNull { c.w.users[it] }.map { userJson(c, it) }
)

private fun Call.csv(name: String) = p(name).split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

private fun Call.ownTag(): Tag {
    val me = user()
    return w.tags[p("tag_id").ifEmpty { p("id") }]?.takeIf { it.owner == me.uid } ?: fail(404, "标签不存在")
}

internal fun Routes.tags() {
    "tag/get_list" { c ->
        val me = c.user()
        c.w.tags.values.filter { it.owner == me.uid }.sortedBy { it.id.toLong() }.map { tagJson(c, it) }
    }
    "tag/detail" { c -> tagJson(c, c.ownTag()) }
    "tag/create_title" { c ->
        val me = c.user()
        val title = c.p("title").trim()
        if (title.isEmpty() || title.length > 20) fail(400, "标签名称为1-20个字")
        if (c.w.tags.values.any { it.owner == me.uid && it.title == title }) fail(400, "标签已存在")
        val t = Tag().apply { id = c.w.next("tag"); owner = me.uid; this.title = title }
        c.w.tags[t.id] = t
        Ok(tagJson(c, t), "创建成功")
    }
    "tag/delete" { c ->
        val me = c.user()
        val ids = c.csv("tag_id").filter { c.w.tags[it]?.owner == me.uid }
        if (ids.isEmpty()) fail(404, "标签不存在")
        ids.forEach { c.w.tags.remove(it) }
        Ok(null, "删除成功")
    }
    "tag/set_users" { c ->
        val t = c.ownTag()
        val uids = c.csv("uids")
        if (uids.any { it !in c.me!!.friends }) fail(400, "只能添加好友")
        t.members = uids.toMutableList()
        Ok(tagJson(c, t), "保存成功")
    }
    "tag/choose_friend_list" { c ->
        val me = c.user()
        val gids = c.csv("gids")
        if (gids.isEmpty()) fail(400, "参数错误")
        val members = gids.flatMap { gid ->
            val g = c.w.groups[gid] ?: fail(404, "群不存在")
            if (me.uid !in g.members) fail(403, "您不是该群成员")
            g.members
        }.distinct().filter { it != me.uid && it in me.friends }
        members.mapNotNull { c.w.users[it] }.map { userJson(c, it) }
    }
    "tag/send_history" { c ->
        val me = c.user()
        c.w.tag_sends.filter { it.owner == me.uid }.sortedByDescending { it.timestamp }.map { s ->
            obj(
                "id" to s.id, "tag_ids" to s.tags, "title" to s.tags.mapNotNull { c.w.tags[it]?.title }.joinToString("、"),
                "content" to s.content, "content_type" to s.content_type, "timestamp" to s.timestamp.toInt(),
                "count" to s.users.size, "users" to s.users.mapNotNull { c.w.users[it] }.map { userJson(c, it) }
            )
        }
    }
}
