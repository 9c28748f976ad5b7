// Stand-in for the app's backend server (not the real one): articles, comments and likes.
package standin

import com.alibaba.fastjson.JSONObject

/** MemberUser: one shape for comment authors (username) and article authors (nickname). */
private fun memberJson(c: Call, uid: String): JSONObject {
    val u = c.w.users[uid]
    return obj("face" to u?.let { c.url(it.avatar) }, "username" to u?.nickname, "nickname" to u?.nickname, "member_id" to uid)
}

private fun liked(c: Call, likers: Set<String>) = if (c.me != null && c.me.uid in likers) "1" else "0"

/** NewsBean; `content` only when [full]. */
private fun articleJson(c: Call, a: Article, full: Boolean) = obj(
    "id" to a.id, "title" to a.title, "img" to c.url(a.img),
    "content" to if (full) a.html.replace("src=\"files/", "src=\"${c.base}files/") else null,
    "created_at" to a.created_at, "member_id" to a.author, "memberid" to memberJson(c, a.author),
    "is_like" to "${a.likers.size}", "likes" to obj("likes" to liked(c, a.likers)),
    "comments" to "${c.w.comments.values.count { it.article == a.id }}"
)

/** CommentBean. */
private fun commentJson(c: Call, m: Comment) = obj(
    "id" to m.id, "pid" to m.pid, "content" to m.content, "created_at" to "${m.created_at}", "member_id" to m.author,
    "memberid" to memberJson(c, m.author), "is_like" to "${m.likers.size}", "likes" to obj("likes" to liked(c, m.likers)),
    "comments" to c.w.comments.values.count { it.pid == m.id }
)

private fun newestFirst(list: Collection<Comment>) = list.sortedWith(compareByDescending<Comment> { it.created_at }.thenByDescending { it.id.toLong() })

private fun Call.article(name: String = "id") = w.articles[p(name)] ?: fail(404, "文章不存在")

private fun Call.content(): String {
    val s = p("content").trim()
    if (s.isEmpty() || s.length > 500) fail(400, "评论内容为1-500个字")
    return s
}

private fun Call.addComment(a: Article, pid: String): Any {
    val m = Comment().apply {
        id = w.next("comment"); article = a.id; this.pid = pid; author = user().uid; content = content(); created_at = now()
    }
    w.comments[m.id] = m
    return Ok(commentJson(this, m), "评论成功")
}

internal fun Routes.news() {
    "article_list" { c -> c.w.articles.values.sortedByDescending { it.created_at }.map { articleJson(c, it, false) } }
    "relevance_article" { c ->
        val a = c.article()
        c.w.articles.values.filter { it !== a }.sortedByDescending { it.created_at }.take(5).map { articleJson(c, it, false) }
    }
    "article_detail" { c -> articleJson(c, c.article(), true) }
    "article_comments" { c ->
        val a = c.article()
        val (top, replies) = newestFirst(c.w.comments.values.filter { it.article == a.id }).partition { it.pid == "0" }
        (top + replies).map { commentJson(c, it) }
    }
    "quote_comments" { c ->
        val parent = c.w.comments[c.p("id")] ?: fail(404, "评论不存在")
        newestFirst(c.w.comments.values.filter { it.pid == parent.id }).map { commentJson(c, it) }
    }
    "create_comment" { c ->
        c.user()
        c.addComment(c.article("list_id"), "0")
    }
    "quote_comment" { c ->
        c.user()
        val a = c.article("list_id")
        val parent = c.w.comments[c.p("id")]?.takeIf { it.article == a.id && it.pid == "0" } ?: fail(404, "评论不存在")
        c.addComment(a, parent.id)
    }
    "article_like" { c ->
        val me = c.user()
        val a = c.article("list_id")
        if (!a.likers.remove(me.uid)) a.likers += me.uid
        obj("likes" to liked(c, a.likers))
    }
    "comment_like" { c ->
        val me = c.user()
        val m = c.w.comments[c.p("comment_id")] ?: fail(404, "评论不存在")
        if (!m.likers.remove(me.uid)) m.likers += me.uid
        obj("likes" to liked(c, m.likers), "pid" to m.pid, "comment_id" to m.id)
    }
}
