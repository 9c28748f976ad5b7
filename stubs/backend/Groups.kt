// Stand-in for the app's backend server (not the real one): group chats and their management.
package standin

import com.alibaba.fastjson.JSON

private const val PERMANENT = 10L * 365 * 86400

/** GroupDetailsBean; apply_count is shown to the owner and admins only. */
private fun groupJson(c: Call, g: Group) = obj(
    "gid" to g.gid, "groupname" to g.name, "avatar" to c.url("files/group/${g.gid}.png"), "total" to g.members.size,
    "owner_uid" to g.owner, "is_show" to g.show, "remark" to g.remark.ifEmpty { null }, "forbid_talk" to g.forbid_talk,
    "agree_join" to g.agree_join, "add_friend" to g.add_friend,
    "apply_count" to if (c.me != null && g.manages(c.me.uid)) g.pending.size else 0
)

/** The group named by `gid` (or the path), with the caller as a member (and a manager when asked). */
private fun Call.group(manager: Boolean = false): Group {
    val me = user()
    val g = w.groups[arg.ifEmpty { p("gid") }] ?: fail(404, "群不存在")
    if (me.uid !in g.members) fail(403, "您不是该群成员")
    if (manager && !g.manages(me.uid)) fail(403, "无权限")
    return g
}

private fun Call.member(g: Group, uid: String = p("uid")): String = uid.takeIf { it in g.members } ?: fail(400, "该用户不是群成员")

private fun Call.users(uids: List<String>) = uids.mapNotNull { w.users[it] }.map { userJson(this, it) }

internal fun Routes.groups() {
    "lists_group" { c ->
        val me = c.user()
        c.w.groups.values.filter { me.uid in it.members }.sortedBy { it.gid.toLong() }.map { groupJson(c, it) }
    }
    "detail_group/*" { c ->
        val g = c.group()
        obj("is_owner" to (g.owner == c.me!!.uid), "manager_uid" to g.owner, "supervise_uid" to g.admins.toList(), "group" to groupJson(c, g))
    }
    "update_group" { c ->
        val g = c.group(manager = true)
        val given = listOf("agree_join", "add_friend", "forbid_talk").filter { it in c.params }
        if (given.size != 1) fail(400, "参数错误")
        val v = c.p(given[0])
        when (given[0]) {
            "agree_join" -> g.agree_join = v.takeIf { it == "0" || it == "1" }?.toInt() ?: fail(400, "参数错误")
            "forbid_talk" -> g.forbid_talk = v.takeIf { it == "0" || it == "1" }?.toInt() ?: fail(400, "参数错误")
            else -> g.add_friend = v.takeIf { it == "on" || it == "off" } ?: fail(400, "参数错误")
        }
        Ok(null, "设置成功")
    }
    "lists_member_group/*" { c ->
        val g = c.group()
        /** Owner, admin and member entries alike carry the in-group name and the caller's remark. */
        fun entries(uids: List<String>) = uids.mapNotNull { c.w.users[it] }.map { u ->
            userJson(c, u).apply {
                g.names[u.uid]?.let { put("name", it) }
                c.me!!.friends[u.uid]?.ifEmpty { null }?.let { put("remarks", it) }
            }
        }
        obj("manager" to entries(listOf(g.owner)), "supervise" to entries(g.admins), "lists" to entries(g.members), "total" to g.members.size)
    }
    "add_admin_group" { c ->
        val g = c.group()
        if (g.owner != c.me!!.uid) fail(403, "只有群主可以设置管理员")
        val uid = c.member(g)
        if (uid == g.owner || uid in g.admins) fail(400, "该成员已是管理员")
        g.admins += uid
        Ok(null, "设置成功")
    }
    "cancel_admin_group" { c ->
        val g = c.group()
        if (g.owner != c.me!!.uid) fail(403, "只有群主可以取消管理员")
        if (!g.admins.remove(c.p("uid"))) fail(400, "该成员不是管理员")
        Ok(null, "已取消管理员")
    }
    "forbid_member_group" { c ->
        val g = c.group(manager = true)
        val uid = c.member(g)
        val time = c.p("time").toLongOrNull()?.takeIf { it >= 0 } ?: fail(400, "参数错误")
        if (uid == g.owner || (uid in g.admins && g.owner != c.me!!.uid)) fail(403, "无权限")
        if (time == 0L) g.mutes.remove(uid) else g.mutes[uid] = if (time >= PERMANENT) Long.MAX_VALUE else now() + time
        Ok(null, if (time == 0L) "已解除禁言" else "已禁言")
    }
    "remove_member_group" { c ->
        val g = c.group(manager = true)
        val uids = try {
            JSON.parseArray(c.p("uids"), String::class.java)
        } catch (e: Exception) {
            null
        }
        if (uids.isNullOrEmpty()) fail(400, "参数错误")
        uids.forEach { c.member(g, it) }
        val owner = g.owner == c.me!!.uid
        if (uids.any { it == g.owner || (!owner && it in g.admins) }) fail(403, "无权限")
        g.members.removeAll(uids)
        g.admins.removeAll(uids)
        uids.forEach { g.mutes.remove(it); g.names.remove(it) }
        Ok(null, "已移出群聊")
    }
    "transfer_group" { c ->
        val g = c.group()
        if (g.owner != c.me!!.uid) fail(403, "只有群主可以转让群")
        val uid = c.member(g)
        if (uid == g.owner) fail(400, "不能转让给自己")
        g.admins.remove(uid)
        g.owner = uid
        Ok(null, "转让成功")
    }
    "lists_apply_group/*" { c -> c.users(c.group(manager = true).pending) }
    "agree_apply_group" { c ->
        val g = c.group(manager = true)
        val agree = c.p("agree").takeIf { it == "0" || it == "1" } ?: fail(400, "参数错误")
        val uid = c.p("uid")
        if (!g.pending.remove(uid)) fail(404, "申请不存在")
        if (agree == "1" && uid !in g.members) g.members += uid
        Ok(null, if (agree == "1") "已同意" else "已拒绝")
    }
    "lists_forbidden_group/*" { c ->
        val g = c.group(manager = true)
        c.users(g.members.filter { g.muted(it) })
    }
    "del_group_msg" { c ->
        val g = c.group()
        val mid = c.p("mid")
        if (c.w.conversations[g.gid]?.none { it.mid == mid } != false) fail(404, "消息不存在")
        g.hidden.getOrPut(c.me!!.uid) { mutableSetOf() } += mid
        Ok(null, "删除成功")
    }
}
