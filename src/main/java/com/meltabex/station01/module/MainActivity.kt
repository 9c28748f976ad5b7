/*
 * Builds four tab pages in code, keeps them in pages at the same indices as tabs, and switches
 * between them with selectPage, which also reloads the followed and mine pages on each visit.
 * Intent extras, handled on creation and in onNewIntent, can jump to the live page, open a match
 * from a push payload, or forward shared text or a file. Settings screens report back through
 * onActivityResult to refresh the score views. The activity listens on EventBus for login and
 * deletion events and owns SocketClient.scoreListener while alive.
 */
package com.meltabex.station01.module

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.score.adapter.ScoreAdapter
import app.score.adapter.ViewHolder
import app.shared.common.event.LoginEvent
import app.shared.common.net.HttpCallback
import app.station.attrs.event.MessageDeleteEvent
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.AboutNewsListData
import com.meltabex.station01.entity.group.GroupListData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.entity.score.BallEntity
import com.meltabex.station01.entity.score.BallScoreData
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.chat.ForwardActivity
import com.meltabex.station01.module.chat.group.GroupManagerActivity
import com.meltabex.station01.module.chat.saerchResult.SearchChatListActivity
import com.meltabex.station01.module.contact.tag.TagActivity
import com.meltabex.station01.module.live.LiveFrag
import com.meltabex.station01.module.match.BallSettingAct
import com.meltabex.station01.module.match.refreshDateList
import com.meltabex.station01.module.news.CommentListActivity
import com.meltabex.station01.module.news.NewsDetailsActivity
import com.meltabex.station01.module.user.collection.CollectionDetailsActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.net.SocketClient
import com.meltabex.station01.widget.match.MatchFootView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.json.JSONArray

/**
 * The hub: scores, followed matches, "mine" (tags, articles, groups, chats, collections) and the
 * live list, one page each behind the tab bar. Pages are shown and hidden, never destroyed.
 */
class MainActivity : BaseAct() {

    /**
     * Page views in tab order: 0 scores, 1 followed, 2 mine, 3 live. selectPage uses one index for
     * both this list and tabs, so the two orders must match.
     */
    private val pages = ArrayList<View>()
    /**
     * Looked up on first use rather than at construction, when the activity has no views yet; the
     * four ids follow the same order as pages.
     */
    private val tabs by lazy {
        listOf(R.id.tvMainTab0, R.id.tvMainTab1, R.id.tvMainTab2, R.id.tvMainTab3).map { findViewById<TextView>(it) }
    }
    private lateinit var mfv: MatchFootView
    private val liveFrag = LiveFrag()
    /**
     * Backing list shared by reference with followAdapter; loadFollows empties and refills it in
     * place so the adapter sees the change.
     */
    private val follows = ArrayList<BallEntity>()
    private lateinit var followAdapter: ScoreAdapter
    private lateinit var mineList: LinearLayout

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initView() {
        val host = findViewById<FrameLayout>(R.id.flMainContent)
        // MatchFootView needs the seven date tabs, today at index 3.
        refreshDateList()
        mfv = MatchFootView(this)
        val scores = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // onActivityResult matches request code 1 and, on RESULT_OK, refreshes and resorts the
        // match view.
        scores.addView(row("设置") { startActivityForResult<BallSettingAct>(1, "type" to 0) })
        // A height of 0 with weight 1 lets the match view fill the space under the settings row.
        scores.addView(mfv, LinearLayout.LayoutParams(-1, 0, 1f))
        pages.add(scores)

        // Anonymous subclass with an empty bindCommon, so that hook adds nothing to the followed
        // rows.
        followAdapter = object : ScoreAdapter(this, follows) {
            override fun bindCommon(holder: ViewHolder, entity: BallEntity?) {}
        }
        followAdapter.listener = object : ScoreAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                val entity = follows[position]
                // type is passed as a String because BallInfoActivity reads it with
                // getStringExtra.
                startActivity<BallInfoActivity>("type" to entity.type.toString(), "id" to entity.tournament_id.toString())
            }
        }
        val followed = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Request code 2 only redraws the current follows in onActivityResult; it does not fetch
        // them again.
        followed.addView(row("设置") { startActivityForResult<BallSettingAct>(2, "type" to 1) })
        followed.addView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = followAdapter
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        pages.add(followed)

        mineList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pages.add(ScrollView(this).apply { addView(mineList) })

        val live = FrameLayout(this).apply { id = View.generateViewId() }
        pages.add(live)
        // Every page is attached to the host before the commit below, because the fragment manager
        // finds the live container by its generated id in the view hierarchy.
        pages.forEach { host.addView(it, ViewGroup.LayoutParams(-1, -1)) }
        supportFragmentManager.beginTransaction().add(live.id, liveFrag).commitNow()
        // The match view receives socket score pushes. onDestroy clears this only if it still
        // points at this instance's view, so a newer MainActivity that has taken over keeps its
        // listener.
        SocketClient.scoreListener = mfv
    }

    override fun initData() {
        EventBus.getDefault().register(this)
        handleExtras(intent)
    }

    override fun initListener() {
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { selectPage(i) } }
        // Falls back to page 0 only when no tab is selected yet, so a page chosen earlier, such as
        // page 3 from a turnR extra, is kept.
        if (tabs.none { it.isSelected }) selectPage(0)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the one the activity
        // was created with.
        setIntent(intent)
        handleExtras(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            mfv.onRefreshList()
            mfv.onResortRequested()
        }
        if (requestCode == 2 && resultCode == RESULT_OK) followAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        if (SocketClient.scoreListener === mfv) SocketClient.scoreListener = null
        super.onDestroy()
    }

    fun selectPage(i: Int) {
        // For i from 0 to 3 exactly one page is visible and one tab selected; any other i hides
        // every page and deselects every tab.
        pages.forEachIndexed { j, page -> page.visibility = if (i == j) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { j, tab -> tab.isSelected = i == j }
        // The live fragment and the match view are told the new index on every switch, whichever
        // page it is.
        liveFrag.onPageVisibilityChanged(i)
        mfv.setVisibleToUser(i)
        // Followed matches and the mine list are reloaded on each visit; pages 0 and 3 are not
        // reloaded here.
        when (i) {
            1 -> loadFollows()
            2 -> loadMine()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        mfv.onLoginChanged(event.isLogin)
    }

    /** A collected item was deleted or edited: page 2's "收藏" rows are reloaded while it is shown. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageDeleteEvent(event: MessageDeleteEvent) {
        if (tabs[2].isSelected) loadMine()
    }

    private fun handleExtras(intent: Intent) {
        // A true turnR extra opens the live page, and the remaining extras are still processed.
        if (intent.getBooleanExtra("turnR", false)) selectPage(3)
        intent.getStringExtra("pushData")?.let { push ->
            val first = try {
                JSONArray(push).optJSONObject(0)
            } catch (e: Exception) {
                null
            }
            if (first != null && first.has("id")) {
                startActivity<BallInfoActivity>("id" to first.optString("id"), "type" to first.optString("type"))
            }
        }
        val type = intent.getStringExtra("type")
        val text = intent.getStringExtra("shareText")
        val path = intent.getStringExtra("sharePath")
        // Without shareText or sharePath there is nothing to forward; this return skips only the
        // forward step.
        if (text == null && path == null) return
        val bean = MsgBean()
        // Text takes precedence when both are present, and the path and mime type are then
        // ignored.
        if (text != null) {
            bean.content = text
            bean.content_type = "txt"
        } else {
            bean.content = path
            // Chosen by mime prefix: "image/png" gives img, "video/mp4" gives video, and a null or
            // other type gives file.
            bean.content_type = when {
                type?.startsWith("image/") == true -> "img"
                type?.startsWith("video/") == true -> "video"
                else -> "file"
            }
        }
        startActivity<ForwardActivity>("data" to bean)
    }

    private fun loadFollows() {
        OkClientHelper.get2(this, "match_follow_list", BallScoreData::class.java, object : HttpCallback {
            // A failure is ignored, and the previous list stays on screen.
            override fun onFailure(result: Any?) {}

            override fun onSuccess(result: Any?) {
                // The list is cleared only on success; a response with null data leaves the page
                // empty.
                follows.clear()
                (result as BallScoreData).data?.let { follows.addAll(it) }
                followAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun loadMine() {
        // The whole list is rebuilt on each call. The tag row comes first, then chats and
        // collections read synchronously from the database. Groups and articles are appended as
        // their two requests complete, in whichever order the responses arrive.
        mineList.removeAllViews()
        mineList.addView(row("标签") { startActivity<TagActivity>() })
        // With no DbDao instance, the chat and collection rows are simply left out.
        val dao = DbDao.getInstance(applicationContext)
        dao?.queryRecentChats(null)?.forEach { chat ->
            val key = DbDao.chatKey(chat.type, chat.id)
            mineList.addView(row("会话：" + chat.name) {
                // The chat screen reads the conversation from `to` / `to_name`: the peer (or group) and the chat's name.
                val newest = dao.queryMsgList(key, Long.MAX_VALUE)?.firstOrNull()?.apply { to = chat.id; to_name = chat.name }
                // The newest message is queried when the row is clicked, not when the list is
                // built; with no messages, null is passed as data.
                startActivity<SearchChatListActivity>("key" to key, "data" to newest)
            })
        }
        dao?.queryCollections()?.forEach { bean ->
            mineList.addView(row("收藏：" + bean.content) { startActivity<CollectionDetailsActivity>("data" to bean) })
        }
        OkClientHelper.get2(this, "lists_group", GroupListData::class.java, object : HttpCallback {
            override fun onFailure(result: Any?) {}

            override fun onSuccess(result: Any?) {
                (result as GroupListData).data.forEach { group ->
                    mineList.addView(row("群聊：" + group.groupname) { startActivity<GroupManagerActivity>("gid" to group.gid) })
                }
            }
        })
        OkClientHelper.get2(this, "article_list", AboutNewsListData::class.java, object : HttpCallback {
            override fun onFailure(result: Any?) {}

            override fun onSuccess(result: Any?) {
                (result as AboutNewsListData).data?.forEach { news ->
                    val item = row("文章：" + news.title) { startActivity<NewsDetailsActivity>("id" to news.id) }
                    // Long-press opens the article's comments; returning true consumes the press
                    // so the click action does not run as well.
                    item.setOnLongClickListener {
                        startActivity<CommentListActivity>("id" to news.id, "memberId" to news.member_id, "comments" to news.comments)
                        true
                    }
                    mineList.addView(item)
                }
            }
        })
    }

    /**
     * Builds one clickable text row; setPadding takes pixels, so the spacing varies with screen
     * density.
     */
    private fun row(text: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text
        textSize = 16f
        setPadding(32, 28, 32, 28)
        setOnClickListener { onClick() }
    }
}
