/*
 * Robolectric tests that drive the news screens (article details, comment list and the article row
 * on the main screen) by clicks and typing, then check both what the views show and what dump()
 * reports about likes and comments. The helpers at the top find views by their exact text:
 * viewShowing walks the window's view tree, row climbs from a match to its list row, and inRow and
 * rowText read views inside that row. Each test logs in with loginAs or login, or stays logged
 * out, then opens screens with start or follow and calls waitUntil before asserting on loaded
 * data. The expected values come from article 5001, whose three comments and one reply are named
 * by c1, r2 and c3.
 */
package com.meltabex.station01

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.shared.common.net.HostConfig
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.core.App
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.login.LoginActivity
import com.meltabex.station01.module.news.CommentListActivity
import com.meltabex.station01.module.news.NewsDetailsActivity
import lib.app.base.event.CommentCountChangedEvent
import lib.app.base.util.CacheUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The view of this screen that shows exactly [text], or null. */
internal fun Activity.viewShowing(text: String): View? {
    // Searches depth-first in child order. A TextView whose whole text equals text is returned;
    // any other TextView yields null because it has no children to search.
    fun View.find(): View? = when {
        this is TextView && this.text.toString() == text -> this
        // firstNotNullOfOrNull stops at the first hit, so an earlier child wins over a later one
        // with the same text. Visibility is not checked here; shown() does that.
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find() }
        else -> null
    }
    // Starts at the window's root, so the search covers the whole activity window rather than only
    // the content view.
    return window.decorView.find()
}

class NewsTest : AppTest() {

    /**
     * EventBus subscriber that records the listId of each CommentCountChangedEvent it receives
     * while registered. news4 registers it only after the list has loaded, so events from that
     * load are not counted.
     */
    class Counted {
        val ids = ArrayList<String?>()

        @Subscribe
        fun on(e: CommentCountChangedEvent) {
            // Null listIds are kept too, so the assertion compares against the exact sequence of
            // events.
            ids += e.listId
        }
    }

    /**
     * tvTitle must equal this exactly. On the main screen the same title appears with a prefix,
     * which is why mainArticleRow searches for the prefixed text.
     */
    private val title = "英超前瞻：红队主场迎战蓝队"
    private val c1 = "红队这场必胜！" // 6001, its reply 6002 is r2
    private val r2 = "同意，主场优势明显"
    private val c3 = "蓝队防守不差" // 6003

    /**
     * Needs both a text match and isShown, which is false when the view or any ancestor is hidden.
     * A collapsed reply that is still in the tree therefore counts as not shown.
     */
    private fun Activity.shown(text: String) = viewShowing(text)?.isShown == true

    /** The list row (a RecyclerView child) that shows [text]. */
    private fun Activity.row(text: String): View {
        // Throwing AssertionError with the missing text makes a failed lookup report which text it
        // was, instead of failing on a null.
        var v = viewShowing(text) ?: throw AssertionError("nothing shows \"$text\"")
        // Stops at the nearest RecyclerView, so a reply inside a nested list gives the reply's own
        // row. The text must sit inside some RecyclerView; otherwise the climb passes the window
        // root, whose parent is not a View, and the cast throws.
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    /**
     * findViewById also checks the row itself, so id must identify one view within that row.
     */
    private fun Activity.inRow(text: String, id: Int): View = row(text).findViewById(id)

    private fun Activity.rowText(text: String, id: Int) = (inRow(text, id) as TextView).text.toString()

    /**
     * Unlike plain loginAs, this also stores App.userInfo in CacheUtils under "userCache". The
     * tests that send comments (news4, news5) use this version.
     */
    private fun login() {
        loginAs()
        CacheUtils.save(app, "userCache", App.userInfo)
    }

    /**
     * Opens the comment list of article 5001 with a comment count extra of "3", the count news3
     * sees in the header. It returns only after c3 is shown, so the first page has loaded before
     * the test acts.
     */
    private fun comments() = start(CommentListActivity::class.java, Intent(app, CommentListActivity::class.java)
        .putExtra("id", "5001").putExtra("memberId", "1003").putExtra("comments", "3"))
        .also { act -> waitUntil("comments") { act.shown(c3) } }

    /**
     * Does not wait for data; each caller waits on the view it needs. In the last test, id 5999
     * gets error toasts instead of an article.
     */
    private fun article(id: String) =
        start(NewsDetailsActivity::class.java, Intent(app, NewsDetailsActivity::class.java).putExtra("id", id))

    /** MainActivity's page 2 and its row of article 5001. */
    private fun mainArticleRow(): Pair<MainActivity, View> {
        // Page 2 holds the article feed. The returned view is the TextView itself, not its row:
        // news1 clicks it to open details, and news3 long-clicks it to open comments.
        val main = start(MainActivity::class.java)
        main.click(R.id.tvMainTab2)
        waitUntil("article row") { main.viewShowing("文章：$title") != null }
        // The second lookup finds the same first match the wait just saw, so the !! cannot fail
        // here.
        return main to main.viewShowing("文章：$title")!!
    }

    /**
     * Reads dump() as kind → id → "likers". A kind or id that dump() lacks makes a chained call
     * return null and throw.
     */
    private fun likers(kind: String, id: String) = dump().getJSONObject(kind).getJSONObject(id).getJSONArray("likers")

    /**
     * Top-level comments carry pid "0", as news4 checks; replies carry the id of their parent
     * comment.
     */
    private fun commentsUnder(pid: String) = dump().getJSONObject("comments").values.map { it as JSONObject }.filter { it["pid"] == pid }

    @Test
    fun news1_articleFromMainShowsBodyAndRelated() {
        loginAs()
        val (main, row) = mainArticleRow()
        row.performClick()
        val news = follow(main, NewsDetailsActivity::class.java)
        waitUntil("article") { news.text(R.id.tvTitle) == title }
        // Author nickname, like count and comment count, joined by spaces into one string.
        assertEquals("Carol 2 3", "${news.text(R.id.tvNickname)} ${news.text(R.id.tvLikeCount)} ${news.text(R.id.tvCommentCount)}")
        // The shadow WebView keeps the HTML last passed to loadDataWithBaseURL. The test checks
        // that it contains body text and an image URL prefixed with HostConfig.apiHost.
        val page = shadowOf(news.findViewById<WebView>(R.id.lwv_webview)).lastLoadDataWithBaseURL.data
        assertTrue(page, "红队近五场四胜一平" in page && HostConfig.apiHost + "files/news/5001.jpg" in page)
        waitUntil("related") { news.shown("中甲综述：绿队与黄队") && news.shown("NBA 观察：雄狮与猛虎的对决") }
        news.click(R.id.llComment)
        // Checked right after the click: tapping llComment starts a smooth scroll of the article's
        // list.
        assertTrue(news.findViewById<RecyclerView>(R.id.recyclerView).layoutManager!!.isSmoothScrolling)
        news.row("中甲综述：绿队与黄队").performClick()
        val next = follow(news, NewsDetailsActivity::class.java)
        waitUntil("related article") { next.text(R.id.tvTitle) == "中甲综述：绿队与黄队" }
    }

    @Test
    fun news2_likeThenUnlikeArticle() {
        loginAs()
        val news = article("5001")
        waitUntil("article") { news.text(R.id.tvLikeCount) == "2" }
        // One like takes the count from 2 to 3. It selects both llLike and clLike and updates
        // tvHeadLikeCount as well, so the two controls share one state.
        news.click(R.id.llLike)
        waitUntil("liked") { news.text(R.id.tvLikeCount) == "3" }
        assertTrue(news.findViewById<View>(R.id.llLike).isSelected && news.findViewById<View>(R.id.clLike).isSelected)
        assertEquals("3", news.text(R.id.tvHeadLikeCount))
        assertTrue("1001" in likers("articles", "5001"))
        // Unliking through the other control (clLike) undoes the like made with llLike. The count
        // returns to 2 and user 1001 leaves likers.
        news.click(R.id.clLike)
        waitUntil("unliked") { news.text(R.id.tvHeadLikeCount) == "2" }
        assertFalse(news.findViewById<View>(R.id.llLike).isSelected)
        assertFalse("1001" in likers("articles", "5001"))
    }

    @Test
    fun news3_commentsFromMainWithOneLevelOfReplies() {
        loginAs()
        val (main, row) = mainArticleRow()
        row.performLongClick()
        val list = follow(main, CommentListActivity::class.java)
        assertEquals("全部评论（3）", list.text(R.id.tvCommentCount))
        waitUntil("comments") { list.shown(c1) && list.shown(c3) }
        // c3 has no replies at this point, so its expand area is hidden. news5 shows the area
        // appearing once c3 gains a reply.
        assertFalse(list.inRow(c3, R.id.constraintContent).isShown)
        assertEquals("展开1条评论", list.rowText(c1, R.id.tvExpandComment))
        // The first tap loads the reply and flips the label from expand to collapse. The second
        // tap collapses at once, with no wait, and r2 is no longer shown.
        list.inRow(c1, R.id.constraintContent).performClick()
        waitUntil("reply") { list.shown(r2) }
        assertEquals("收起1条评论", list.rowText(c1, R.id.tvExpandComment))
        list.inRow(c1, R.id.constraintContent).performClick()
        assertEquals("展开1条评论", list.rowText(c1, R.id.tvExpandComment))
        assertFalse(list.shown(r2))
    }

    @Test
    fun news4_postCommentGoesOnTop() {
        login()
        val list = comments()
        val counted = Counted().also { EventBus.getDefault().register(it) }
        list.type(R.id.etComment, "这球踢得漂亮")
        list.click(R.id.tvSend)
        // The input is cleared right after send, before the new comment shows up.
        assertEquals("", list.text(R.id.etComment))
        waitUntil("my comment") { list.shown("这球踢得漂亮") }
        EventBus.getDefault().unregister(counted)
        // Adapter position 0 is the top of the list, where the new comment must appear, credited
        // to Alice.
        val top = list.findViewById<RecyclerView>(R.id.recyclerComment).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("这球踢得漂亮 Alice", top.findViewById<TextView>(R.id.tvComment).text.toString() + " " +
            top.findViewById<TextView>(R.id.tvName).text)
        // The header count rises from 3 to 4, and exactly one count event is sent, for list 5001.
        assertEquals("全部评论（4）", list.text(R.id.tvCommentCount))
        assertEquals(listOf("5001"), counted.ids)
        // The stored comment is top-level (pid "0") and authored by user 1001.
        assertTrue(commentsUnder("0").any { it["content"] == "这球踢得漂亮" && it["author"] == "1001" })
    }

    @Test
    fun news5_replyToCommentThenOpenIt() {
        login()
        val list = comments()
        // Tapping tvReplay on c3 makes the next send a reply to comment 6003 rather than a new
        // comment.
        list.inRow(c3, R.id.tvReplay).performClick()
        list.type(R.id.etComment, "同意")
        list.click(R.id.tvSend)
        // c3 had no expand label before. After the reply it reads as one reply, and the header
        // count also rises, from 3 to 4, so replies are counted there.
        waitUntil("reply counted") { list.rowText(c3, R.id.tvExpandComment) == "展开1条评论" }
        assertEquals("全部评论（4）", list.text(R.id.tvCommentCount))
        assertEquals(listOf("同意"), commentsUnder("6003").map { it["content"] })
        // Only one comment stays expanded. 6003's replies were never loaded: the first tap fetches
        // them, a second one meanwhile is refused.
        list.inRow(c1, R.id.constraintContent).performClick()
        waitUntil("6001 open") { list.shown(r2) }
        list.inRow(c3, R.id.constraintContent).performClick()
        list.inRow(c3, R.id.constraintContent).performClick()
        assertEquals("加载中...", lastToast())
        waitUntil("my reply") { list.shown("同意") }
        // Opening c3 collapsed c1, so c1 is back to its expand label and r2 is hidden.
        assertEquals("展开1条评论", list.rowText(c1, R.id.tvExpandComment))
        assertFalse(list.shown(r2))
    }

    @Test
    fun news6_likeCommentAndReply() {
        loginAs()
        val list = comments()
        // A comment like turns the count of c3 from 0 to 1 and selects the like control. The same
        // is then done on reply r2 after expanding c1.
        list.inRow(c3, R.id.linearCommentZan).performClick()
        waitUntil("comment liked") { list.rowText(c3, R.id.tvCommentZanCount) == "1" }
        assertTrue(list.inRow(c3, R.id.linearCommentZan).isSelected)
        list.inRow(c1, R.id.constraintContent).performClick()
        waitUntil("reply") { list.shown(r2) }
        list.inRow(r2, R.id.linearCommentZan).performClick()
        waitUntil("reply liked") { list.rowText(r2, R.id.tvCommentZanCount) == "1" }
        assertTrue(list.inRow(r2, R.id.linearCommentZan).isSelected)
        // Both likes are stored under the liked comment's own id: 6003 for c3 and 6002 for the
        // reply.
        assertEquals(listOf("1001"), likers("comments", "6003"))
        assertEquals(listOf("1001"), likers("comments", "6002"))
    }

    @Test
    fun newsRules_loggedOutSendsNothingAndBlankIsRefused() {
        val list = comments()
        // Logged out, whitespace-only text still gets the empty-input toast rather than the login
        // screen, so the blank check runs before the login check.
        list.type(R.id.etComment, "  ")
        list.click(R.id.tvSend)
        assertEquals("请输入您的观点", lastToast())
        list.type(R.id.etComment, "没登录也想说")
        list.click(R.id.tvSend)
        // Non-blank text while logged out leads to LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        // This comment like while logged out stores nothing, as the last assertion checks.
        list.inRow(c3, R.id.linearCommentZan).performClick()
        val news = article("5001")
        waitUntil("article") { news.text(R.id.tvLikeCount) == "2" }
        news.click(R.id.llLike)
        news.click(R.id.clLike)
        assertEquals(LoginActivity::class.java.name, shadowOf(news).nextStartedActivity.component!!.className)
        // Neither like control changed the count while logged out.
        assertEquals("2", news.text(R.id.tvLikeCount))
        // Still the three comments the article started with, and the like lists are unchanged.
        assertEquals(3, dump().getJSONObject("comments").size)
        assertTrue(likers("comments", "6003").isEmpty() && likers("articles", "5001").size == 2)
    }

    @Test
    fun newsRules_secondLikeUnlikesAndErrorsToast() {
        loginAs()
        val list = comments()
        // User 1001 starts out liking c1, so one tap unlikes it. The count drops to 0 and 6001 has
        // no likers left.
        assertTrue(list.inRow(c1, R.id.linearCommentZan).isSelected)
        list.inRow(c1, R.id.linearCommentZan).performClick()
        waitUntil("unliked") { list.rowText(c1, R.id.tvCommentZanCount) == "0" }
        assertFalse(list.inRow(c1, R.id.linearCommentZan).isSelected)
        assertTrue(likers("comments", "6001").isEmpty())
        val gone = article("5999")
        // The toast counts include all toasts since the test began. Loading id 5999 shows two, and
        // liking it a third, which reads "文章不存在".
        waitUntil("load errors") { ShadowToast.shownToastCount() == 2 }
        gone.click(R.id.llLike)
        waitUntil("like error") { ShadowToast.shownToastCount() == 3 }
        assertEquals("文章不存在", lastToast())
    }
}
