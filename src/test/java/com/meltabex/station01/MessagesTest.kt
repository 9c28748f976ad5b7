/*
 * Robolectric tests that drive the chat, media and forward screens against a live HTTP backend and
 * check the results in the UI, the local database and the backend's JSON. Each test first seeds
 * messages with send, then calls aliceWithChats, which logs Alice in, starts AppInitializer and
 * waits until her conversations are stored through DbDao. The order matters: the wait counts only
 * the conversations present in dump() at that moment. After that, the test opens
 * SearchChatListActivity, ForwardActivity or a picker. The view helpers do several jobs: they bind
 * RecyclerView rows by advancing the main looper, long-press bubbles to open pop menus that are
 * seen as new windows, and confirm dialogs. Assertions compare what was shown with DbDao rows and
 * with the dump() JSON.
 */
package com.meltabex.station01

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.attrs.common.startup.AppInitializer
import app.common.base.event.GroupMsg
import app.shared.common.net.HostConfig
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.chat.ForwardActivity
import com.meltabex.station01.module.chat.ForwardGroupActivity
import com.meltabex.station01.module.chat.ForwardNewChatActivity
import com.meltabex.station01.module.chat.ShowPicActivity
import com.meltabex.station01.module.chat.ShowVideoActivity
import com.meltabex.station01.module.chat.group.GroupManagerActivity
import com.meltabex.station01.module.chat.saerchResult.SearchChatListActivity
import com.meltabex.station01.module.chat.toLocalPath
import com.meltabex.station01.module.other.MediaShowPicActivity
import com.meltabex.station01.msgType.MsgNotify
import com.meltabex.station01.msgType.MsgText
import com.meltabex.station01.msgType.MsgPhoto
import com.meltabex.station01.msgType.MsgVideo
import com.meltabex.station01.util.SpHelper
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import okhttp3.FormBody
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import java.io.File
import java.io.Serializable
import java.time.Duration

class MessagesTest : AppTest() {

    /**
     * Looked up again on every access. The !! turns a missing instance into an immediate
     * NullPointerException.
     */
    private val dao get() = DbDao.getInstance(app)!!

    /**
     * Logs in again on every call with the fixed password, and uses data.token from the login
     * reply as the Authorization header. It posts the form to apiHost + "v1/" + path, reading
     * HostConfig.apiHost at call time, and returns the parsed reply.
     */
    private fun api(phone: String, path: String, form: Map<String, String>): JSONObject {
        val token = JSON.parseObject(backend("v1/login", mapOf("phone" to phone, "password" to "123456")))
            .getJSONObject("data").getString("token")
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val request = Request.Builder().url(HostConfig.apiHost + "v1/" + path).header("Authorization", token).post(body)
        // use closes the response after the body is read. An absent body throws at the !!.
        return http.newCall(request.build()).execute().use { JSON.parseObject(it.body!!.string()) }
    }

    /**
     * One outgoing message as the forward endpoint takes it. With the defaults it is a text
     * message with an empty remark.
     */
    private fun msg(content: String, type: String = "txt", remark: String = "") =
        mapOf("content" to content, "content_type" to type, "remark" to remark)

    /**
     * The remark carries the image size. For example, img(300, 400) gives
     * {"imgParams":{"width":300,"height":400}}. med2 checks how the bubbles are sized from these
     * numbers.
     */
    private fun img(w: Int, h: Int) = msg("files/image/sample.jpg", "img", """{"imgParams":{"width":$w,"height":$h}}""")

    /** [phone] sends messages to a friend or group; the stand-in stores them like any chat message. */
    private fun send(phone: String, to: String, type: String, vararg msgs: Map<String, String>) {
        // All msgs go in one JSON array, with a single target, so one call sends several messages
        // to one chat. The target id is a user id for "friend" and a group id for "group".
        val form = mapOf("message" to JSON.toJSONString(msgs), "to" to JSON.toJSONString(listOf(mapOf("id" to to, "type" to type))))
        // uniqueId and verify are sent empty. The code must be 200, so a seed that fails stops the
        // test right here.
        assertEquals(200, api(phone, "message/forward", form + mapOf("uniqueId" to "", "verify" to "")).getIntValue("code"))
    }

    /** Alice logs in and the app's sockets start: the stand-in sends her conversations, SocketClient stores them. */
    private fun aliceWithChats() {
        loginAs(ALICE)
        val chats = dump().getJSONObject("conversations")
        // Keeps group conversations (keys starting with 200) and pair keys that contain Alice's id
        // 1001, such as 1001_1002.
        val keys = chats.keys.filter { it.startsWith("200") || "1001" in it.split("_") }
        // Every message id in the kept conversations. The wait below needs each of them to be
        // stored locally.
        val mids = keys.flatMap { key -> chats.getJSONArray(key).map { (it as JSONObject).getString("mid") } }
        // Runs after loginAs, so the startup work runs with Alice's session.
        AppInitializer.init(app)
        // Both counts must match. A test that seeds a new conversation first, as the pinning test
        // does with Frank, therefore raises both the message count and the recent-chat count.
        waitUntil("Alice's chats in the DB") {
            dao.getMessagesByIds(mids)!!.size == mids.size && dao.queryRecentChats(null)!!.size == keys.size
        }
    }

    /**
     * Local messages of one chat, with Long.MAX_VALUE as the bound so no message is cut off at the
     * top. Tests index into this list, and openChat treats element 0 as the newest.
     */
    private fun chat(key: String): List<MsgBean> = dao.queryMsgList(key, Long.MAX_VALUE)!!

    /**
     * Contents of Alice's messages, in the order dump() lists them. Backend keys differ from local
     * ones: 1001_1002 for the Bob chat, 2001 for the group.
     */
    private fun sentByAlice(key: String) = dump().getJSONObject("conversations").getJSONArray(key)
        .map { it as JSONObject }.filter { it.getString("from") == "1001" }.map { it.getString("content") }

    /**
     * Each extra goes in as a String, then as a Parcelable, and otherwise as a Serializable. A
     * MsgBean therefore travels as a Parcelable (med3 reads it back that way), and an ArrayList as
     * a Serializable. A value that is none of these throws ClassCastException.
     */
    private inline fun <reified T : Activity> open(vararg extras: Pair<String, Any>): T = start(T::class.java, Intent(app, T::class.java).apply {
        extras.forEach { (k, v) -> if (v is String) putExtra(k, v) else if (v is Parcelable) putExtra(k, v) else putExtra(k, v as Serializable) }
    })

    /** A chat as MainActivity page 2 opens it: its key and its newest message. */
    private fun openChat(key: String) = open<SearchChatListActivity>("key" to key, "data" to chat(key).first())

    /** A chat as the app opens it: MainActivity page 2's "会话：…" row. */
    private fun chatFromMain(name: String): SearchChatListActivity {
        // Starts MainActivity and switches to the second tab, where the conversation rows are
        // listed.
        val main = start(MainActivity::class.java)
        main.click(R.id.tvMainTab2)
        // Needs an exact text match with the 会话： prefix. The !! fails the test when no such row is
        // shown.
        main.window.decorView.find("会话：$name")!!.performClick()
        return follow(main, SearchChatListActivity::class.java)
    }

    /**
     * Passes message ids joined by commas, as in msg6. The empty case "," is tested separately.
     */
    private fun forward(ids: String) = open<ForwardActivity>("forwards" to ids)

    /**
     * Advances the fake clock of the main looper by 500 ms, so posted layout, adapter and toast
     * work runs before the next check.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Scrolls first and then runs frames, so the RecyclerView has laid out and bound the holder.
     * Without that, findViewHolderForAdapterPosition returns null and the !! throws.
     */
    private fun SearchChatListActivity.row(i: Int): View {
        val rv = findViewById<RecyclerView>(R.id.lv_message_list)
        rv.scrollToPosition(i)
        frames()
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun SearchChatListActivity.bubble(i: Int): View = row(i).findViewById<ViewGroup>(R.id.message_item_content).getChildAt(0)

    /**
     * The chat screen keeps its list under lv_message_list; the forward pickers use recyclerView.
     */
    private fun Activity.rows() = findViewById<RecyclerView>(if (this is SearchChatListActivity) R.id.lv_message_list else R.id.recyclerView)

    /**
     * Reads only the attached children, and skips rows without a tvName. In msg7, for example, the
     * friend picker has 4 items but yields 3 names.
     */
    private fun Activity.names(): List<String> {
        frames()
        val rv = rows()
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.tvName)?.text?.toString() }
    }

    private fun Activity.tapRow(name: String) {
        frames()
        // Climbs from the matched TextView to the direct child of the RecyclerView. The click then
        // lands on the row view that the adapter bound, not on its label.
        var v = rows().find(name)!!
        while (v.parent !is RecyclerView) v = v.parent as View
        v.performClick()
    }

    /**
     * Types the query, then fires the IME search action, so the filter runs the way it does from
     * the keyboard.
     */
    private fun Activity.search(text: String) {
        type(R.id.etContent, text)
        findViewById<EditText>(R.id.etContent).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals text, the view
     * itself included. An EditText counts as a TextView here.
     */
    private fun View.find(text: String): View? {
        if (this is TextView && this.text.toString() == text) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(text)?.let { return it }
        return null
    }

    /**
     * Root views the shadowed window manager holds. A pop menu shows up here as one extra entry.
     */
    private fun Activity.windows() = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views

    /** Long-presses [v] and taps [item] in the pop menu it opens; the menu's titles (none when no menu opens). */
    private fun Activity.menu(v: View, item: String? = null): List<String> {
        // A window count taken before the long press tells whether a menu opened at all. When none
        // opens, the list is empty, which the last test relies on.
        val before = windows().size
        v.performLongClick()
        if (windows().size == before) return emptyList()
        // Finds the item row by its 转发 entry in the newest window, so this only works for menus
        // that contain 转发. Every child of that row is then read as a TextView title.
        val row = windows().last().find("转发")!!.parent as ViewGroup
        item?.let { row.find(it)!!.performClick() }
        return (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Confirms the most recently shown dialog. It throws if that dialog has no tvConfirm.
     */
    private fun confirmDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvConfirm).performClick()

    /**
     * Path and size of the first stored sticker. The result of moveToFirst is ignored, so an empty
     * table throws on getString.
     */
    private fun sticker() = dao.readableDatabase.rawQuery("SELECT path, width, height FROM emoji", null)
        .use { it.moveToFirst(); Triple(it.getString(0), it.getInt(1), it.getInt(2)) }

    /**
     * EventBus subscriber that records each GroupMsg as "type id chatType", for example "7 2001
     * group" after a delete in msg4. It has to be registered before the action and unregistered
     * afterwards.
     */
    class GroupMsgs {
        val seen = ArrayList<String>()

        @Subscribe
        fun on(e: GroupMsg) {
            seen += "${e.type} ${e.id} ${e.chatType}"
        }
    }

    @Test
    fun msg1_recentChatOpensWithTimeHeadersOlderPagesAndBadges() {
        // The 26 seeded messages give the group 30 in all. The first page shows 20, and the
        // refresh below loads the other 10.
        send(BOB, "2001", "group", *Array(26) { msg("第${it + 1}条") })
        aliceWithChats()
        assertEquals("Bob", chatFromMain("Bob").text(R.id.page_title))
        val scla = chatFromMain("Stand-in Group A")
        assertEquals("Stand-in Group A", scla.text(R.id.page_title))
        assertEquals(20, scla.rows().adapter!!.itemCount)
        // Waits until the role badges have been loaded into the rows.
        waitUntil("badges") { scla.row(0).findViewById<TextView>(R.id.message_item_name_icon).text == "管理员" }
        // The time header is hidden on row 0 but shown on row 19, so headers depend on the row's
        // place and time.
        assertEquals(View.GONE, scla.row(0).findViewById<View>(R.id.messageItemTime).visibility)
        assertEquals(View.VISIBLE, scla.row(19).findViewById<View>(R.id.messageItemTime).visibility)

        // Reads the private mListener by reflection and calls onRefresh directly, which has the
        // effect of a pull-down gesture.
        val refresh = scla.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        frames()
        assertEquals(30, scla.rows().adapter!!.itemCount)
        // Once the last older page is loaded, pull-to-refresh is switched off.
        assertFalse(refresh.isEnabled)
        assertEquals(View.VISIBLE, scla.row(25).findViewById<View>(R.id.messageItemTime).visibility)
        assertEquals("普通", scla.row(27).findViewById<TextView>(R.id.message_item_name_icon).text)
        assertEquals("群主", scla.row(29).findViewById<TextView>(R.id.message_item_name_icon_right).text)
    }

    @Test
    fun msg2_receivedVoiceMessagesPlayOneAfterAnotherSkippingOwn() {
        val played = ArrayList<DataSource>()
        // Records every data source the player opens and reports each as 1000 ms long. The 1500 ms
        // idle below is therefore enough for one clip to finish and the next to start.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        send(ALICE, "1002", "friend", msg("files/voice/2.amr", "voice", "3"))
        send(BOB, "1001", "friend", msg("files/voice/1.amr", "voice", "2"))
        aliceWithChats()
        // Alice sent first and Bob second, so in this list [1] is Alice's own voice and [0] and
        // [2] are received ones.
        val voices = chat("friend_1002").take(3)
        val scla = chatFromMain("Bob")
        // Binding row 2 starts the downloads of the received voices.
        scla.bubble(2)
        waitUntil("received voices downloaded") { listOf(voices[0], voices[2]).all { File(toLocalPath(it.content)).length() > 0 } }
        scla.bubble(2).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // Only the two received voices are marked played; Alice's own one in the middle is not.
        assertEquals(listOf(true, false, true), dao.getMessagesByIds(voices.map { it.mid })!!.map { it.isVoicePlay })
        val next = File(toLocalPath(voices[0].content))
        // The last source played is voices[0], so playback went on from [2] to [0] and passed over
        // [1].
        assertEquals(DataSource.toDataSource(next.path), played.last())
        assertTrue(next.length() > 0)
    }

    @Test
    fun msg3_collectImageFromItsMenu() {
        aliceWithChats()
        val image = chat("group_2001")[2]
        val scla = openChat("group_2001")
        scla.menu(scla.bubble(2).findViewById(R.id.photoView), "收藏")
        assertEquals("收藏成功", lastToast())
        // The collection holds exactly one entry, and its mid is the collected image's.
        assertEquals(image.mid, dao.queryCollections().single().mid)
    }

    @Test
    fun msg4_deleteOneMessageThenSeveralThenFromOtherDevices() {
        aliceWithChats()
        val msgs = chat("group_2001")
        val events = GroupMsgs().also { EventBus.getDefault().register(it) }
        val scla = openChat("group_2001")
        // Deleting row 0 posts one GroupMsg of type 7 for group 2001, and the list drops from 4
        // rows to 3.
        scla.menu(scla.bubble(0), "删除")
        EventBus.getDefault().unregister(events)
        assertEquals(listOf("7 2001 group"), events.seen)
        assertEquals(3, scla.rows().adapter!!.itemCount)

        // Multi-select starts with the long-pressed message selected. Tapping row 1's viewLayer
        // then adds a second one.
        scla.menu(scla.bubble(0).findViewById(R.id.showVideo), "多选")
        scla.row(1).findViewById<View>(R.id.viewLayer).performClick()
        frames()
        assertEquals("已选择2条消息", scla.text(R.id.tvLeftRemainCount))
        scla.click(R.id.tvDel)
        confirmDialog()
        frames()
        assertEquals(1, scla.rows().adapter!!.itemCount)
        assertEquals(View.GONE, scla.findViewById<View>(R.id.bottomLayout).visibility)
        // Of the group's original messages, only msgs[3] is left in the database.
        assertEquals(listOf(msgs[3].mid), dao.getMessagesByIds(msgs.map { it.mid })!!.map { it.mid })

        // Calls the screen's delete-everywhere action directly on the remaining message's bean.
        scla.deleteAllMsg((scla.bubble(0) as MsgText).msgBean)
        confirmDialog()
        // Done when the backend lists msgs[3] as hidden for Alice (1001) in group 2001.
        waitUntil("deleted on other devices") {
            dump().getJSONObject("groups").getJSONObject("2001").getJSONObject("hidden").getJSONArray("1001") == listOf(msgs[3].mid)
        }
    }

    @Test
    fun msg5_revokeOwnMessageInAFriendChat() {
        send(ALICE, "1002", "friend", msg("晚上见"))
        send(BOB, "1001", "friend", msg("好的"))
        aliceWithChats()
        // Index 1 is Alice's "晚上见"; Bob's reply was sent after it.
        val own = chat("friend_1002")[1]
        val scla = chatFromMain("Bob")
        scla.menu(scla.bubble(1).findViewById(R.id.tvContent), "撤回")
        // The bubble is replaced by a notice view, and the stored content is rewritten to the same
        // notice text.
        waitUntil("withdrawn notice") { scla.bubble(1) is MsgNotify }
        assertEquals("此消息已撤回", scla.bubble(1).findViewById<TextView>(R.id.tvNotify).text.toString())
        assertEquals("此消息已撤回", dao.getMessagesByIds(listOf(own.mid))!!.single().content)
    }

    @Test
    fun msg6_forwardTwoMessagesToTwoRecentChats() {
        aliceWithChats()
        val (txt, image) = chat("group_2001").let { it[3] to it[2] }
        val fa = forward("${txt.mid},${image.mid}")
        // Without a query, both recent chats are listed.
        assertEquals(listOf("Bob", "Stand-in Group A"), fa.names())
        fa.search("Group")
        assertEquals(listOf("Stand-in Group A"), fa.names())
        fa.search("xyz")
        // A query that matches nothing shows the empty-result view.
        assertEquals(View.VISIBLE, fa.findViewById<View>(R.id.tv_search_resultContent).visibility)
        fa.click(R.id.iv_clear)

        // btnOption switches to multi-select. After that, each tapped row raises the count on the
        // button.
        fa.click(R.id.btnOption)
        fa.tapRow("Bob")
        fa.tapRow("Stand-in Group A")
        assertEquals("发送(2)", fa.text(R.id.btnOption))
        fa.click(R.id.btnOption)
        confirmDialog()
        waitUntil("forwarded") { fa.isFinishing }
        val sent = listOf(txt.content, image.content)
        // The backend holds the forwarded contents in the order given, text first and then the
        // image. In the group they are the last two messages.
        assertEquals(sent, sentByAlice("1001_1002"))
        assertEquals(sent, sentByAlice("2001").takeLast(2))
    }

    @Test
    fun msg7_forwardToFriendsFromNewChat() {
        aliceWithChats()
        val txt = chat("group_2001")[3]
        val fa = open<ForwardActivity>("data" to txt)
        fa.click(R.id.ll_reply)
        val fn = follow(fa, ForwardNewChatActivity::class.java)
        // The picker has 4 items, but names() finds only 3 rows with a tvName.
        waitUntil("friends") { fn.rows().adapter!!.itemCount == 4 }
        assertEquals(listOf("Bobby", "Carol", "Frank"), fn.names())
        fn.search("Bobby")
        assertEquals(listOf("Bobby"), fn.names())
        fn.click(R.id.iv_clear)

        fn.click(R.id.btnOption)
        fn.tapRow("Bobby")
        fn.tapRow("Frank")
        assertEquals("发送(2)", fn.text(R.id.btnOption))
        fn.click(R.id.btnOption)
        confirmDialog()
        // After the send, the new-chat picker and the ForwardActivity under it both close.
        waitUntil("forwarded") { fn.isFinishing && fa.isFinishing }
        assertEquals(listOf(txt.content), sentByAlice("1001_1002"))
        // Each picked friend gets the message in its own pair conversation, 1001_1002 and
        // 1001_1006.
        assertEquals(listOf(txt.content), sentByAlice("1001_1006"))
    }

    @Test
    fun msg8_forwardToGroupFromGroupPicker() {
        aliceWithChats()
        val txt = chat("group_2001")[3]
        val fa = forward(txt.mid)
        fa.click(R.id.ll_reply)
        val fn = follow(fa, ForwardNewChatActivity::class.java)
        fn.click(R.id.ll_reply)
        // The pickers are nested three deep, so a group is reached through ForwardActivity, then
        // the new-chat picker, then the group picker.
        val fg = follow(fn, ForwardGroupActivity::class.java)
        assertEquals("选择群", fg.text(R.id.tvTitle))
        waitUntil("groups") { fg.rows().adapter!!.itemCount == 2 }
        fg.tapRow("Stand-in Group B (3)")
        confirmDialog()
        // A forward confirmed in the group picker closes all three screens.
        waitUntil("forwarded") { fg.isFinishing && fn.isFinishing && fa.isFinishing }
        assertEquals(listOf(txt.content), sentByAlice("2002"))
    }

    @Test
    fun med1_videoBubbleOutsideAChatOpensThePlayer() {
        aliceWithChats()
        val video = chat("group_2001")[1]
        // A bare Activity as host shows that the bubble opens the player outside any chat screen.
        val host = start(Activity::class.java)
        MsgVideo(host, video, false, null, null).findViewById<View>(R.id.showVideo).performClick()
        val sva = follow(host, ShowVideoActivity::class.java)
        // The player receives the message content as the "video" extra.
        assertEquals(video.content, sva.intent.getStringExtra("video"))
        assertTrue(PlayerFactory.getPlayManager() is Exo2PlayerManager)
        // The player's controls are found by their view tags, start and then fullscreen.
        sva.window.decorView.findViewWithTag<View>("start").performClick()
        assertTrue(sva.prepared)
        sva.window.decorView.findViewWithTag<View>("fullscreen").performClick()
        sva.onBackPressed()
        assertTrue(sva.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun med2_imageBubblesAreSizedAndOpenTheGalleryOrTheViewer() {
        send(BOB, "2001", "group", img(300, 400), img(500, 500), img(100, 300), msg("files/image/sample.jpg", "img", "{}"))
        aliceWithChats()
        val scla = openChat("group_2001")
        val sizes = (0..3).map { i -> scla.bubble(i).findViewById<View>(R.id.layoutImg).layoutParams.let { it.width to it.height } }
        // Each expected size keeps the aspect of one seeded set of params: 328x438 fits 300x400,
        // 438x438 fits 500x500, and 256x768 fits 100x300. This puts the first image sent in row 3.
        // The image without params gets 256x438.
        assertEquals(listOf(256 to 438, 256 to 768, 438 to 438, 328 to 438), sizes)

        scla.bubble(3).findViewById<View>(R.id.photoView).performClick()
        val gallery = follow(scla, MediaShowPicActivity::class.java)
        // The gallery opened from row 3 shows it as item 4 of the 6 in the chat.
        assertEquals("4/6", gallery.text(R.id.tvIndex))

        val host = start(Activity::class.java)
        val image = chat("group_2001")[6]
        // An image bubble built in a bare Activity opens the single-picture viewer, with the
        // content as "path".
        MsgPhoto(host, image, false, false, null, null).findViewById<View>(R.id.photoView).performClick()
        val viewer = follow(host, ShowPicActivity::class.java)
        assertEquals(image.content, viewer.intent.getStringExtra("path"))
        viewer.click(R.id.ivPic)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun med3_ownImageMenuOffersWithdrawAndForwards() {
        send(ALICE, "2001", "group", img(640, 480))
        aliceWithChats()
        val own = chat("group_2001")[0]
        val scla = openChat("group_2001")
        val photo = scla.bubble(0).findViewById<View>(R.id.photoView)
        // Alice's own image offers 撤回 among seven entries in this order. The test further down
        // checks that another user's image lacks 撤回.
        assertEquals(listOf("转发", "收藏", "引用", "多选", "删除", "撤回", "添加表情"), scla.menu(photo))
        scla.menu(photo, "转发")
        val fa = follow(scla, ForwardActivity::class.java)
        assertEquals(own.mid, fa.intent.getParcelableExtra<MsgBean>("data")!!.mid)
    }

    @Test
    fun med4_chatImageBecomesASticker() {
        aliceWithChats()
        val image = chat("group_2001")[2]
        val scla = openChat("group_2001")
        scla.menu(scla.bubble(2).findViewById(R.id.photoView), "添加表情")
        // The sticker stores the image's content with a width of 640 and a height of 480.
        assertEquals(Triple(image.content, 640, 480), sticker())
    }

    @Test
    fun selectionLimitsComeFromSettings() {
        aliceWithChats()
        // Both limits are set to 1 before the screens open, so each screen reads them when it
        // starts.
        SpHelper.putInt(app, "forward_msg_count", 1)
        SpHelper.putInt(app, "forward_chat_count", 1)
        val scla = openChat("group_2001")
        scla.menu(scla.bubble(0), "多选")
        scla.row(1).findViewById<View>(R.id.viewLayer).performClick()
        // Selecting a second message is refused with a dialog that names the limit.
        assertEquals("最多可选择1条信息", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString())

        val fa = forward(chat("group_2001")[3].mid)
        fa.click(R.id.btnOption)
        fa.tapRow("Bob")
        fa.tapRow("Stand-in Group A")
        // The second chat is refused with a toast, and the count stays at 1.
        assertEquals("最多选择1条", lastToast())
        assertEquals("发送(1)", fa.text(R.id.btnOption))
    }

    @Test
    fun pinnedChatsComeFirstLatestPinFirst() {
        // Frank's message adds a third recent chat, the newest one.
        send(FRANK, "1001", "friend", msg("晚上好"))
        aliceWithChats()
        // Pins a chat by rewriting is_top and topTime in the stored JSON of its recent_chat row.
        fun pin(key: String, time: Long) {
            val json = dao.readableDatabase.rawQuery("SELECT json FROM recent_chat WHERE chat_key = ?", arrayOf(key))
                .use { it.moveToFirst(); JSON.parseObject(it.getString(0)) }
            json["is_top"] = 1
            json["topTime"] = time
            dao.writableDatabase.execSQL("UPDATE recent_chat SET json = ? WHERE chat_key = ?", arrayOf(json.toJSONString(), key))
        }
        // Unpinned chats are listed newest first.
        assertEquals(listOf("Frank", "Bob", "Stand-in Group A"), forward(chat("group_2001")[3].mid).names())
        pin("group_2001", 100)
        pin("friend_1002", 300)
        // Pinned chats come first, the larger topTime first: friend_1002 at 300, then group_2001
        // at 100, then the unpinned Frank.
        assertEquals(listOf("Bob", "Stand-in Group A", "Frank"), forward(chat("group_2001")[3].mid).names())
    }

    @Test
    fun onlyOwnMessagesCanBeWithdrawnAndOnlyOnce() {
        aliceWithChats()
        val greeting = chat("group_2001")[3]
        val scla = openChat("group_2001")
        // 撤回 is not offered on an image from another user.
        assertFalse("撤回" in scla.menu(scla.bubble(2).findViewById(R.id.photoView)))
        // The greeting at index 3 is first revoked through the API, with type 2 for a group chat.
        assertEquals(200, api(ALICE, "revoke", mapOf("to" to "2001", "type" to "2", "mid" to greeting.mid)).getIntValue("code"))
        // A second revoke from the menu is refused with the 消息已撤回 toast.
        scla.menu(scla.bubble(3).findViewById(R.id.tvContent), "撤回")
        waitUntil("refusal") { lastToast() == "消息已撤回" }
    }

    @Test
    fun forwardPickersRefuseEmptyInputAndServerRefusals() {
        aliceWithChats()
        // "," splits into no usable ids, so the picker shows 数据异常 and closes.
        val none = forward(",")
        assertEquals("数据异常", lastToast())
        assertTrue(none.isFinishing)

        // An empty ArrayList passed as data leads to 分享失败 when the send is tapped.
        val fn = open<ForwardNewChatActivity>("data" to ArrayList<MsgBean>())
        waitUntil("friends") { fn.rows().adapter!!.itemCount == 4 }
        fn.click(R.id.btnOption)
        fn.tapRow("Carol")
        fn.click(R.id.btnOption)
        assertEquals("分享失败", lastToast())

        // Carol switches on forbid_talk for group 2002. A forward into it is then refused with
        // 全员禁言中, and the picker stays open.
        assertEquals(200, api(CAROL, "update_group", mapOf("gid" to "2002", "forbid_talk" to "1")).getIntValue("code"))
        val fg = open<ForwardGroupActivity>("forwards" to chat("group_2001")[3].mid)
        waitUntil("groups") { fg.rows().adapter!!.itemCount == 2 }
        fg.tapRow("Stand-in Group B (3)")
        confirmDialog()
        waitUntil("refusal") { lastToast() == "全员禁言中" }
        assertFalse(fg.isFinishing)
    }

    @Test
    fun offlineGroupPickerUsesCachedGroupsAndFailedForwardKeepsScreen() {
        aliceWithChats()
        // Opening group management for 2001 stores the group locally, which the offline picker
        // needs.
        open<GroupManagerActivity>("gid" to "2001")
        waitUntil("group cached") { dao.getAllGroups()!!.isNotEmpty() }
        // Port 1 on the local host refuses connections, so every later API call from the app
        // fails.
        HostConfig.apiHost = "http://127.0.0.1:1/"
        val mid = chat("group_2001")[3].mid
        val fg = open<ForwardGroupActivity>("forwards" to mid)
        // With the API unreachable, the picker lists the single cached group, and a search still
        // finds it.
        waitUntil("cached groups") { fg.rows().adapter!!.itemCount == 1 }
        fg.search("group")
        assertEquals(1, fg.rows().adapter!!.itemCount)

        val fa = forward(mid)
        fa.tapRow("Bob")
        val dialog = ShadowDialog.getLatestDialog()
        confirmDialog()
        waitUntil("dialog closed") { !dialog.isShowing }
        // After the failed forward, the dialog closes and ForwardActivity stays open.
        assertFalse(fa.isFinishing)
    }

    @Test
    fun privateChatHasNoNameRowsAndBlacklistedMediaIgnoresTouches() {
        send(BOB, "2001", "group", msg("files/image/sample.jpg", "img", "{}"))
        aliceWithChats()
        val friendChat = openChat("friend_1002")
        // Rows in a friend chat hide the sender-name layout.
        assertEquals(View.GONE, friendChat.row(0).findViewById<View>(R.id.message_item_name_layout).visibility)

        val scla = openChat("group_2001")
        val box = scla.bubble(0).findViewById<View>(R.id.layoutImg)
        scla.menu(box.findViewById(R.id.photoView), "添加表情")
        // An image without size params is stored as a sticker with the width and height of its
        // laid-out box.
        assertEquals(Triple(chat("group_2001")[0].content, box.width, box.height), sticker())

        val host = start(Activity::class.java)
        // Built with true as its last argument, the video bubble starts no activity on a tap and
        // opens no menu on a long press.
        val video = MsgVideo(host, chat("group_2001")[2], false, null, true).findViewById<View>(R.id.showVideo)
        video.performClick()
        assertNull(shadowOf(host).nextStartedActivity)
        assertEquals(emptyList<String>(), host.menu(video))
    }

    companion object {
        /**
         * Login phones used by api and send. In the data, Alice's user id is 1001.
         */
        const val ALICE = "13800000001"
        const val BOB = "13800000002"
        const val CAROL = "13800000003"
        const val FRANK = "13800000006"
    }
}
