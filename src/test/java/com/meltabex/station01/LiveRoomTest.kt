/*
 * Tests the match room screen: chat history and paging, live socket messages, sending with emoji,
 * moderation by role, deletions, a closed room, the analysis web tab, the anchor's schedule and
 * live grid, and the inline player. Rooms are opened through roomIntent for match 30001, and chat
 * rows are read by binding each adapter position into a fresh view holder, so rows off screen are
 * counted too. Backend state is read through dump, and other users act through asUser, which calls
 * the backend directly without the app. Chat is enabled before every test, and outstanding answers
 * are awaited after it.
 */
package com.meltabex.station01

import analyst.AnalystFragment
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.attrs.common.startup.AppInitializer
import app.shared.common.base.AppContextHolder
import chat.sendMessage
import app.shared.common.net.HostConfig
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.entity.DeleteRoomMsgData
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.event.LeaveRoomEvent
import com.meltabex.station01.event.RoomMsgEvent
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.ballInfo.ChatRoomFrag
import com.meltabex.station01.module.contact.UserDetailsActivity
import com.meltabex.station01.util.SpHelper
import com.meltabex.station01.util.emoji.EmojiSpan
import com.meltabex.station01.widget.LayoutAnchorInfoDateView
import com.meltabex.station01.widget.LayoutAnchorInfoLiveView
import com.meltabex.station01.widget.MediaGsyPlayer
import com.meltabex.station01.widget.webView.LoadWebView
import com.orhanobut.hawk.Hawk
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import okhttp3.FormBody
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class LiveRoomTest : AppTest() {

    @Before
    fun openRooms() {
        // Rooms only load and send while chat is enabled; closedRoomLoadsAndSendsNothing switches
        // it off itself.
        AppContextHolder.setChatEnabled(true)
    }

    /** Answers still on their way land while the room is open, not in the next test. */
    @After
    fun answersIn() = awaitAnswers()

    /**
     * Match id and state are fixed. memberId picks the anchor's room, and url, when given, feeds
     * the inline player.
     */
    private fun roomIntent(memberId: String?, type: String = "1", url: String? = null) =
        Intent(app, BallInfoActivity::class.java).putExtra("type", type).putExtra("id", "30001").putExtra("state", 1)
            .putExtra("memberId", memberId).putExtra("url", url)

    private fun room(memberId: String?, type: String = "1", url: String? = null) = start(BallInfoActivity::class.java, roomIntent(memberId, type, url))

    /** Enters room 1003 and waits for its 20 newest messages. */
    private fun room1003(): BallInfoActivity = room("1003").also { act -> waitUntil("history") { act.lines().size == 20 } }

    /**
     * Creates and binds a new holder for pos, independent of what is laid out, so any position can
     * be read even when it is off screen.
     */
    private fun RecyclerView.bound(pos: Int): View {
        val a = adapter!!
        return a.createViewHolder(this, a.getItemViewType(pos)).also { a.bindViewHolder(it, pos) }.itemView
    }

    private fun Activity.chat() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Covers every adapter item, not only the attached children.
     */
    private fun Activity.rows() = chat().let { rv -> (0 until rv.adapter!!.itemCount).map { rv.bound(it) } }

    private fun View.line() = findViewById<TextView>(R.id.tvContent).text.toString()

    /** The chat rows as the user reads them, newest (bottom) first. */
    private fun Activity.lines() = rows().map { it.line() }

    /**
     * single() fails unless exactly one chat fragment is attached.
     */
    private fun Activity.frag() = (this as BallInfoActivity).supportFragmentManager.fragments.filterIsInstance<ChatRoomFrag>().single()

    /**
     * Depth-first search that starts with this view itself.
     */
    private fun <T : View> View.find(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(cls) } }

    private inline fun <reified T : View> View.find(): T = find(T::class.java)!!

    private inline fun <reified T : View> Activity.find(): T = window.decorView.find()

    /** A call to the stand-in as another user (the app is not involved). */
    private fun asUser(phone: String, path: String, form: Map<String, String>): JSONObject {
        val login = JSON.parseObject(backend("v1/login", mapOf("phone" to phone, "password" to "123456")))
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val request = Request.Builder().url(HostConfig.apiHost + "v1/" + path)
            .header("Authorization", login.getJSONObject("data").getString("token")).post(body).build()
        return http.newCall(request).execute().use { JSON.parseObject(it.body!!.string()) }
    }

    /**
     * Sends a text message to room 1003 as the user with that phone.
     */
    private fun say(phone: String, text: String) = asUser(phone, "send_room", mapOf("to" to "1003", "content" to text, "content_type" to "txt"))

    /**
     * Room 1003's history as the backend stores it, read from dump.
     */
    private fun stored() = dump().getJSONObject("rooms").getJSONObject("1003").getJSONArray("history").map { it as JSONObject }

    private fun history() = stored().map { it.getString("content") }

    /** The mid of seeded "stand-in message [n]". */
    private fun mid(n: Int) = stored().single { it.getString("content") == "stand-in message $n" }.getString("mid")

    private fun openSockets(uid: String) {
        // Starting the app opens the sockets; the wait ends once the backend lists uid as online.
        AppInitializer.init(app)
        waitUntil("room socket") { dump().getJSONArray("online").contains(uid) }
    }

    private fun shownDialogs() = ShadowDialog.getShownDialogs().count { it.isShowing }

    /**
     * Taps the first row from sender and reports whether a new dialog appeared. A role without
     * rights gets no menu, so the count of showing dialogs stays the same. first() throws if the
     * sender has no row.
     */
    private fun menuOf(act: Activity, sender: String): Boolean {
        val before = shownDialogs()
        act.rows().first { it.line().startsWith("$sender:") }.performClick()
        return shownDialogs() > before
    }

    private fun tapMenu(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    private fun tag(row: View) = row.findViewById<TextView>(R.id.tv_type)

    private fun msg(mid: String, roomId: String, text: String, contentType: String = "txt") = MsgBean().apply {
        this.mid = mid; from = "1002"; nickname = "Bob"; content = text; content_type = contentType; this.roomId = roomId
    }

    /**
     * Filled only while the test is registered on the bus in liv1.
     */
    private val left = ArrayList<LeaveRoomEvent>()

    @Subscribe
    fun onLeave(event: LeaveRoomEvent) {
        left += event
    }

    @Test
    fun liv1_roomShowsHistoryPagesAndSwitches() {
        val act = room1003()
        // The anchor header loads asynchronously, after the history.
        waitUntil("anchor header") { act.text(R.id.tvNickname) == "Carol" }
        assertEquals("私信主播", act.text(R.id.tvType))
        var lines = act.lines()
        // The first page runs from message 25 at the top of the list down to message 6, which is
        // twenty rows.
        assertEquals("Bob: stand-in message 25", lines.first())
        assertEquals("Alice: stand-in message 6", lines.last())
        // Calls the refresh listener held in the private mListener field, the same call a
        // pull-to-refresh gesture ends in, to load the older page.
        act.find<SwipeRefreshLayout>().let { swipe ->
            SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .let { (it.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        }
        // The older page adds the remaining five messages, for 25 in all.
        waitUntil("older page") { act.lines().size == 25 }
        lines = act.lines()
        assertEquals((25 downTo 1).map { "stand-in message $it" }, lines.map { it.substringAfter(": ") })
        val rows = act.rows()
        val alice = rows.filter { it.line().startsWith("Alice:") }
        // All rows of one ordinary viewer carry the same tag text and a single background colour,
        // while assistant rows carry "助理".
        assertEquals(setOf("普通"), alice.map { tag(it).text.toString() }.toSet())
        assertEquals(1, alice.map { (tag(it).background as GradientDrawable).color }.toSet().size)
        assertEquals(setOf("助理"), rows.filter { it.line().startsWith("Frank:") }.map { tag(it).text.toString() }.toSet())

        // The button under tvType opens the user details screen for the anchor's uid.
        act.click(R.id.tvType)
        val dm = shadowOf(act).nextStartedActivity
        assertEquals(UserDetailsActivity::class.java.name, dm.component!!.className)
        assertEquals("1003", dm.getStringExtra("uid"))

        EventBus.getDefault().register(this)
        try {
            // Switching rooms must post one LeaveRoomEvent for the old room; the subscription
            // spans only this call so no other event is counted.
            act.frag().setRoomInfo("1008", "1008", 0, "1008", null, null)
        } finally {
            EventBus.getDefault().unregister(this)
        }
        assertEquals(listOf("room-1003"), left.single().rooms.toList())
        // The label changes at once; the list empties and the new anchor's header arrives
        // asynchronously.
        assertEquals("添加主播", act.text(R.id.tvType))
        waitUntil("room 1008") { act.lines().isEmpty() && act.text(R.id.tvNickname) == "Henry" }
    }

    @Test
    fun liv2_followsRoomLiveCatchesUpAndHidesEntryNotices() {
        loginAs("13800000001")
        val act = room1003()
        // Sockets are opened and their catch-up finishes first. Then the backend is reset and the
        // user logs in again, so the two messages sent next arrive only through the reconnect's
        // catch-up.
        openSockets("1001")
        awaitAnswers("catch-up on open")
        backend("standin/reset", mapOf())
        loginAs("13800000001")
        say("13800000002", "漏掉的1")
        say("13800000002", "漏掉的2")
        waitUntil("missed messages after the reconnect") {
            // Each poll runs a second of main-looper time so the reconnect's timers can fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            act.lines().take(2) == listOf("Bob: 漏掉的2", "Bob: 漏掉的1")
        }
        // The 20 history rows plus the 2 caught-up messages.
        assertEquals(22, act.lines().size)

        val rv = act.chat()
        // Away from the newest row, a new message shows tvNoMsgTip instead of scrolling; tapping
        // the tip hides it and returns to position 0.
        rv.scrollToPosition(15)
        waitUntil("scrolled up") { (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0 }
        say("13800000002", "好球!")
        waitUntil("live message") { act.lines().first() == "Bob: 好球!" }
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tvNoMsgTip).visibility)
        act.click(R.id.tvNoMsgTip)
        assertEquals(View.GONE, act.findViewById<View>(R.id.tvNoMsgTip).visibility)
        waitUntil("at newest") { (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0 }

        // The toggle is stored per user under "roomChatJoinHint" plus the uid. The message sent
        // after the notice proves later traffic arrived before the test checks that the entry
        // notice was dropped.
        act.click(R.id.ivJoinHint)
        assertEquals("入场通知已关闭", lastToast())
        assertTrue(SpHelper.getBoolean(app, "roomChatJoinHint1001", false))
        backend("standin/room_notice", mapOf("room_id" to "1003", "content" to "Dave 进入直播间"))
        say("13800000002", "之后")
        waitUntil("later message") { act.lines().first() == "Bob: 之后" }
        assertFalse(act.lines().any { "进入直播间" in it })
        act.click(R.id.ivJoinHint)
        assertEquals("入场通知已开启", lastToast())
        backend("standin/room_notice", mapOf("room_id" to "1003", "content" to "Eve 进入直播间"))
        waitUntil("entry notice") { act.lines().first() == "Eve 进入直播间" }
    }

    @Test
    fun liv3_sentMessageComesBackThroughTheRoomSocket() {
        loginAs("13800000001")
        val act = room1003()
        openSockets("1001")
        act.type(R.id.etContent, "主队加油")
        act.click(R.id.ivEmoji)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val panel = act.findViewById<ViewGroup>(R.id.emojiLayout)
        assertEquals(View.VISIBLE, panel.visibility)
        // Two taps on the first emoji in the panel insert two EmojiSpans.
        repeat(2) { (panel.getChildAt(0) as ViewGroup).getChildAt(0).performClick() }
        val input = act.findViewById<EditText>(R.id.etContent)
        val spans = input.text.getSpans(0, input.length(), EmojiSpan::class.java)
        assertEquals(2, spans.size)
        // 20 dp in pixels, for example 40 at density 2.
        assertEquals((20 * app.resources.displayMetrics.density).toInt(), spans[0].drawable.bounds.width())
        act.click(R.id.tvSend)
        // The input clears as soon as the message is sent, before any echo.
        assertEquals("", act.text(R.id.etContent))
        // The row only appears when the message comes back through the socket, with each span
        // turned into "[微笑]" text; 21 is the 20 history rows plus the echo.
        waitUntil("echo") { act.lines().first() == "Alice: 主队加油[微笑][微笑]" }
        assertEquals(21, act.lines().size)
        assertEquals("主队加油[微笑][微笑]", history().last())
    }

    @Test
    fun liv4_managerMutesAUserAndTheirRowsGo() {
        loginAs("13800000007")
        val act = room1003()
        assertTrue(menuOf(act, "Alice"))
        assertEquals("Alice", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMenuTitle).text.toString())
        tapMenu(R.id.tvForbidden)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.contains("Alice"))
        tapMenu(R.id.tvConfirm)
        waitUntil("muted") { lastToast() == "已禁言" }
        // Muting removes every row of the muted user: 20 rows become 13.
        assertEquals(13, act.lines().size)
        assertFalse(act.lines().any { it.startsWith("Alice:") })
        assertTrue(dump().getJSONObject("rooms").getJSONObject("1003").getJSONArray("muted").contains("1001"))
    }

    @Test
    fun liv5_moderatorDeletesAMessageAndServerDeletionsDropRows() {
        loginAs("13800000007")
        val act = room1003()
        assertTrue(menuOf(act, "Bob"))
        tapMenu(R.id.tvDelete)
        // The moderator's delete removes the newest row, so message 24 moves to the top, and the
        // backend drops it too.
        waitUntil("deleted") { act.lines().size == 19 }
        assertEquals("Alice: stand-in message 24", act.lines().first())
        assertFalse("stand-in message 25" in history())

        openSockets("1007")
        // A deletion made by another user on the server reaches the app through the socket: 19
        // rows become 18.
        asUser("13800000004", "del_room_msg", mapOf("mid" to mid(21), "member_id" to "1003"))
        waitUntil("server deletion") { act.lines().size == 18 }
        assertFalse(act.lines().any { it.endsWith("message 21") })
        // A server-side mute of the second user clears all of their rows, leaving 12.
        asUser("13800000004", "forbidden_speech_live_room", mapOf("uid" to "1002", "room_id" to "1003"))
        waitUntil("sender cleared") { act.lines().none { it.startsWith("Bob:") } }
        assertEquals(12, act.lines().size)
    }

    @Test
    fun liv14_analysisTabLoadsTheMatchPageAndIsReleased() {
        // Built through the controller so the test can drive the lifecycle down to destroy.
        val controller = Robolectric.buildActivity(BallInfoActivity::class.java, roomIntent("1003")).setup()
        val web = controller.get().find<LoadWebView>()
        assertEquals(HostConfig.webBaseUrl + "Fenxi2?type=0&id=30001", shadowOf(web).lastLoadedUrl)
        val fragments = controller.get().supportFragmentManager
        val analyst = fragments.fragments.filterIsInstance<AnalystFragment>().single()
        // Detaching and reattaching the fragment must put the same web view back into
        // llWebContainer instead of creating a new one.
        fragments.beginTransaction().detach(analyst).commitNow()
        fragments.beginTransaction().attach(analyst).commitNow()
        assertEquals(analyst.requireView().findViewById<View>(R.id.llWebContainer), web.parent)
        // Outstanding answers land before destroy so none of them reach a destroyed activity.
        answersIn()
        controller.pause().stop().destroy()
        // Destroy detaches the web view and calls its destroy().
        assertEquals(null, web.parent)
        assertTrue(shadowOf(web).wasDestroyCalled())
    }

    @Test
    fun liv15_anchorScheduleRowOpensTheMatch() {
        val act = room("1003")
        val list = act.find<LayoutAnchorInfoDateView>().find<RecyclerView>()
        waitUntil("schedule") { list.adapter!!.itemCount == 2 }
        val row = list.bound(1)
        assertEquals(listOf("黄队", "红队", "英超"), listOf(R.id.tvHomeName, R.id.tvAwayName, R.id.tvLeagueName).map { row.findViewById<TextView>(it).text.toString() })
        assertTrue(row.findViewById<TextView>(R.id.tvMatchState).text.isNotEmpty())
        row.performClick()
        // The intent is peeked, not consumed, so follow can still open the next room from it.
        val next = shadowOf(act).peekNextStartedActivity()
        assertEquals(listOf("1", "30004", "1003"), listOf("type", "id", "memberId").map { next.getStringExtra(it) })
        assertEquals(0, next.getIntExtra("state", -1))
        assertTrue(next.getStringExtra("url")!!.endsWith("files/video/sample.mp4"))
        follow(act, BallInfoActivity::class.java)
        var changes = 0
        // The observer is added after loading, so the single onChanged comes from setData(null)
        // alone.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { changes++ }
        })
        act.find<LayoutAnchorInfoDateView>().setData(null)
        assertEquals(1, changes)
    }

    @Test
    fun liv16_liveGridOpensARoomOrLeavesForOtherVideos() {
        val act = room("1008")
        val grid = act.find<LayoutAnchorInfoLiveView>()
        val list = grid.find<RecyclerView>()
        waitUntil("live rooms") { list.adapter!!.itemCount == 2 }
        val row = list.bound(1)
        assertEquals("英超 红队 VS 蓝队", row.findViewById<TextView>(R.id.tvDesc).text.toString())
        assertEquals("Carol", row.findViewById<TextView>(R.id.tvName).text.toString())
        row.performClick()
        val next = shadowOf(act).nextStartedActivity
        assertEquals(listOf("1", "30001", "1003"), listOf("type", "id", "memberId").map { next.getStringExtra(it) })
        // The live grid opens a room with state 1, while the schedule row above used state 0.
        assertEquals(1, next.getIntExtra("state", -1))

        // Tapping tvOtherVideo must clear the stored float-window video, start the main screen
        // with turnR set, and finish the room.
        Hawk.put("float_window_video", "goal.mp4")
        grid.findViewById<View>(R.id.tvOtherVideo).performClick()
        assertFalse(Hawk.contains("float_window_video"))
        val main = shadowOf(act).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("turnR", false))
        assertTrue(act.isFinishing)
    }

    @Test
    fun med5_inlinePlayerHidesCoverWhilePlaying() {
        val act = room("1003", url = HostConfig.apiHost + "files/video/sample.mp4")
        val player = act.findViewById<MediaGsyPlayer>(R.id.videoPlayer)
        val cover = player.findViewById<ImageView>(R.id.ivCover)
        val start = player.findViewWithTag<ImageView>("start")
        // With a url the player starts inline, without a network prompt and with the cover hidden.
        assertFalse(player.isShowNetConfirm())
        assertEquals(View.GONE, cover.visibility)
        assertEquals(R.drawable.video_click_pause_selector, shadowOf(start.drawable).createdFromResId)
        // setStateAndUi is reached by reflection, with its access check lifted, to force the
        // auto-complete state, which must show the cover, load its image and switch the start icon
        // to play.
        GSYVideoView::class.java.getDeclaredMethod("setStateAndUi", Int::class.java).apply { isAccessible = true }
            .invoke(player, GSYVideoView.CURRENT_STATE_AUTO_COMPLETE)
        assertEquals(View.VISIBLE, cover.visibility)
        waitUntil("the stream's cover") { cover.drawable != null }
        assertEquals(R.drawable.video_click_play_selector, shadowOf(start.drawable).createdFromResId)
    }

    @Test
    fun moderationMenuFollowsRoles() {
        val act = room1003()
        // One room is reused across logins. Each entry lists the senders that user taps and
        // whether a menu must open.
        mapOf(
            "13800000001" to listOf("Alice" to false),                  // ordinary viewer
            "13800000005" to listOf("Alice" to false),                  // customer service
            "13800000008" to listOf("Alice" to false),                  // an anchor, but not of this room
            "13800000003" to listOf("Alice" to true, "Frank" to false), // this room's anchor; assistants are out of reach
            "13800000004" to listOf("Bob" to true, "Frank" to false),   // manager (role 2)
            "13800000006" to listOf("Bob" to true),                     // assistant (role 5)
        ).forEach { (phone, taps) ->
            loginAs(phone)
            // The message names the phone and the sender, so a failing pair is identifiable.
            taps.forEach { (sender, opens) -> assertEquals("$phone taps $sender", opens, menuOf(act, sender)) }
        }
    }

    @Test
    fun roomEventsAreDedupedByMidAndKeptToTheirRoom() {
        val act = room1003()
        val newest = mid(25)
        val bus = EventBus.getDefault()
        // A repeated mid, a message for another room and a deletion for another room must all
        // leave the 20 rows unchanged.
        bus.post(RoomMsgEvent(msg(newest, "room-1003", "again")))
        bus.post(RoomMsgEvent(msg("x1", "room-2002", "elsewhere")))
        bus.post(DeleteRoomMsgData().apply { room_id = "2002"; uid = "1001" })
        assertEquals(20, act.lines().size)
        // The system message with the existing mid takes that row's place: after the mid is
        // deleted there are 19 rows and neither text remains.
        bus.post(RoomMsgEvent(msg(newest, "room-1003", "系统公告", "system")))
        assertEquals("系统公告", act.lines().first())
        bus.post(DeleteRoomMsgData().apply { room_id = "1003"; mid = listOf(newest) })
        assertEquals(19, act.lines().size)
        assertFalse(act.lines().any { it.endsWith("message 25") || it == "系统公告" })
    }

    @Test
    fun closedRoomLoadsAndSendsNothing() {
        // With chat off, tvType is hidden, the header still loads, sending only shows a toast,
        // incoming events add no rows, and the backend history stays at 25.
        AppContextHolder.setChatEnabled(false)
        loginAs("13800000001")
        val act = room("1003")
        assertEquals(View.GONE, act.findViewById<View>(R.id.tvType).visibility)
        waitUntil("anchor header") { act.text(R.id.tvNickname) == "Carol" }
        act.type(R.id.etContent, "有人吗")
        act.click(R.id.tvSend)
        assertEquals("直播间尚未开放", lastToast())
        EventBus.getDefault().post(RoomMsgEvent(msg("x2", "room-1003", "live")))
        assertEquals(0, act.lines().size)
        assertEquals(25, history().size)
    }

    @Test
    fun failedModerationAndSendingShowTheServerMessage() {
        loginAs("13800000007")
        val act = room1003()
        assertTrue(menuOf(act, "Bob"))
        // The message is deleted on the server before the menu's delete is tapped. The server's
        // refusal is shown as a toast, and with no socket open the 20 rows stay.
        asUser("13800000004", "del_room_msg", mapOf("mid" to mid(25), "member_id" to "1003"))
        tapMenu(R.id.tvDelete)
        waitUntil("refusal") { lastToast() == "消息不存在" }
        assertEquals(20, act.lines().size)

        loginAs("13800000001")
        // The user is muted on the server before sending, and the server's text comes back as the
        // toast.
        asUser("13800000004", "forbidden_speech_live_room", mapOf("uid" to "1001", "room_id" to "1003"))
        act.type(R.id.etContent, "还能说话吗")
        act.click(R.id.tvSend)
        waitUntil("muted toast") { lastToast() == "您已被禁言" }

        var answer: Triple<Int, String, String>? = null
        // Nothing answers on this local port, so sendMessage reaches its network-failure branch,
        // which reports 201 and two empty strings.
        HostConfig.apiHost = "http://127.0.0.1:9/"
        act.sendMessage("1003", "hi") { c, mid, m -> answer = Triple(c, mid, m) }
        waitUntil("network failure") { answer != null }
        assertEquals(Triple(201, "", ""), answer)
    }

    @Test
    fun emptyAnalysisAndScheduleShowEmptyStates() {
        // This room and type leave both the analysis tab and the schedule empty; a non-empty list
        // then hides the schedule's empty view.
        val act = room("1008", type = "3")
        val analyst = act.supportFragmentManager.fragments.filterIsInstance<AnalystFragment>().single()
        assertEquals(View.VISIBLE, analyst.requireView().findViewWithTag<View>("empty").visibility)
        val schedule = act.find<LayoutAnchorInfoDateView>()
        waitUntil("empty schedule") { schedule.findViewWithTag<View>("empty").visibility == View.VISIBLE }
        schedule.setData(listOf(LiveDetailsBean()))
        assertEquals(View.GONE, schedule.findViewWithTag<View>("empty").visibility)
    }
}
