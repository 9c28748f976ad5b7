/*
 * Sets up the match screen in initData. It reads type, id, memberId and an optional stream url
 * from the intent, then builds one page per tab title: a fragment container, a custom view fed by
 * loadLives, an odds button list or a fallback button. pages and the tabs are filled in the same
 * loop, so a tab's position is also its page index for showPage. The tab listener and keyboard
 * watcher forward state to ChatRoomFrag, and the room info is handed over on the first onResume
 * after the chat fragment has a view.
 */
package com.meltabex.station01.module.ballInfo

import analyst.AnalystFragment
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.shared.common.net.HttpCallback
import chat.getTabTitles
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.entity.LiveDetailsListData
import com.meltabex.station01.impl.OnMatchOperator
import com.meltabex.station01.module.contact.UserDetailsActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.LayoutAnchorInfoDateView
import com.meltabex.station01.widget.LayoutAnchorInfoLiveView
import com.meltabex.station01.widget.MediaGsyPlayer
import lib.app.base.widget.keyboard.KeyboardHeightWatcher
import org.jetbrains.anko.startActivity

/**
 * Match / live-room screen: the stream header and one tab per title of getTabTitles() (chat room,
 * live dates, odds, analysis, anchors, private message).
 */
class BallInfoActivity : BaseAct(), OnMatchOperator {

    private var type: String? = null
    private var id: String? = null
    private var memberId: String? = null
    private val chatRoom = ChatRoomFrag()
    private val analyst = AnalystFragment()
    private val pages = ArrayList<View>()
    /**
     * Guards the one-time setRoomInfo call in onResume, which runs again each time the screen
     * returns.
     */
    private var roomInfoSet = false

    override fun getLayoutId(): Int = R.layout.activity_ball_info

    override fun initData() {
        type = intent.getStringExtra("type")
        // Read through extras.get and toString, so an id passed as a String or as a number both
        // end up as text.
        id = intent.extras?.get("id")?.toString()
        memberId = intent.getStringExtra("memberId")
        val url = intent.getStringExtra("url")
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.string_chat_room)
        val player = findViewById<MediaGsyPlayer>(R.id.videoPlayer)
        if (url.isNullOrEmpty()) {
            // Without a stream url the player is hidden, but the anchor page can still set its
            // cover.
            player.visibility = View.GONE
        } else {
            player.setUp(url, true, "")
            player.startPlayLogic()
        }
        val host = findViewById<FrameLayout>(R.id.flBallContent)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        // The arguments are set before the analyst fragment is committed in the loop below.
        analyst.setArgs(id, type)
        getTabTitles().forEach { title ->
            val page: View = when (title) {
                getString(R.string.string_chat_room) -> fragmentPage(host, chatRoom)
                getString(R.string.string_live_date) -> LayoutAnchorInfoDateView(this).also { view ->
                    view.memberId = memberId
                    // The schedule request carries memberId as member_id, and the view is filled
                    // only when the response code is 200.
                    loadLives("anchor/schedule?member_id=$memberId") { view.setData(it) }
                }
                getString(R.string.string_odd) -> LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    // One button per odds kind, each passing oddsType 1, 2 or 3 along with this
                    // screen's id and type.
                    listOf("亚盘" to 1, "欧赔" to 2, "大小球" to 3).forEach { (name, oddsType) ->
                        addView(button(name) {
                            startActivity<OddsDetailsActivity>("tournamentId" to this@BallInfoActivity.id, "matchType" to type, "id" to 0L, "oddsType" to oddsType)
                        })
                    }
                }
                getString(R.string.string_analyst) -> fragmentPage(host, analyst)
                getString(R.string.string_anchor) -> LayoutAnchorInfoLiveView(this).also { view ->
                    loadLives("anchor/live_list") { lives ->
                        view.setData(lives)
                        // The live whose member_id and tournament_id equal this screen's memberId
                        // and id supplies the player cover; if none matches, the cover is left as
                        // it is.
                        lives.find { it.member_id == memberId && it.tournament_id == id }?.cover?.let { player.setCover(it) }
                    }
                }
                else -> button(title) { setMatchOperator() }
            }
            // fragmentPage has already attached its container, and adding a view that already has
            // a parent throws IllegalStateException, hence the check.
            if (page.parent == null) host.addView(page, ViewGroup.LayoutParams(-1, -1))
            pages.add(page)
            tabLayout.addTab(tabLayout.newTab().setText(title))
        }
        // Shows the first page directly instead of relying on a tab-selection callback.
        showPage(0)
    }

    override fun initListener() {
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to page 0.
                showPage(tab?.position ?: 0)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        KeyboardHeightWatcher(window.decorView).setKeyboardListener(object : KeyboardHeightWatcher.KeyboardListener {
            override fun onKeyboardHeightChanged(height: Int, isVisible: Boolean) {
                chatRoom.keyboardChange(isVisible, height)
            }

            override fun onKeyboardHidden() {
                // Hiding the keyboard is passed on as height 0.
                chatRoom.keyboardChange(false, 0)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // ChatRoomFrag reads its views in setRoomInfo, so it is told the room once its view exists.
        if (!roomInfoSet && chatRoom.view != null) {
            roomInfoSet = true
            // Worked through: memberId "88" with id "5" gives room "88", second argument "88" and
            // flag 1. memberId null with id "5" gives room "5", an empty string and flag 0. When
            // both are null, the room id is empty.
            chatRoom.setRoomInfo((memberId ?: id).orEmpty(), memberId.orEmpty(), if (memberId != null) 1 else 0, memberId, null, null)
        }
    }

    override fun onDestroy() {
        // The analyst WebView is released before the activity's own teardown runs.
        analyst.releaseWebView()
        super.onDestroy()
    }

    override fun setMatchOperator() {
        startActivity<UserDetailsActivity>("uid" to memberId)
    }

    private fun showPage(i: Int) {
        pages.forEachIndexed { j, page -> page.visibility = if (i == j) View.VISIBLE else View.GONE }
        chatRoom.onPageChanged(i)
    }

    private fun fragmentPage(host: FrameLayout, fragment: Fragment): View {
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        // The container is attached before commitNow because the fragment manager finds it by id
        // in the view hierarchy; commitNow leaves the fragment added when the call returns.
        host.addView(container, ViewGroup.LayoutParams(-1, -1))
        supportFragmentManager.beginTransaction().add(container.id, fragment).commitNow()
        return container
    }

    private fun loadLives(uri: String, onData: (List<LiveDetailsBean>) -> Unit) {
        OkClientHelper.get2(this, uri, LiveDetailsListData::class.java, object : HttpCallback {
            override fun onFailure(result: Any?) {}

            override fun onSuccess(result: Any?) {
                val data = result as LiveDetailsListData
                // Only code 200 delivers data; failures and other codes are dropped silently,
                // leaving the view as it was.
                if (data.code == 200) onData(data.data)
            }
        })
    }

    /**
     * Pixel-padded clickable row, used for the odds entries and for unmatched titles.
     */
    private fun button(text: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text
        textSize = 16f
        setPadding(32, 28, 32, 28)
        setOnClickListener { onClick() }
    }
}
