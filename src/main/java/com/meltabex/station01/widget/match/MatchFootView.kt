/*
 * Shows one day's football score list, with date tabs, a hot/all filter toggle and
 * pull-to-refresh, and keeps the rows current from live ScoreListener callbacks. loadScores
 * fetches the list for `day`, and updateList filters it by matchFilter and orders it into
 * ballList, which FootAdapter renders. `balls` keeps the last unfiltered list. The live callbacks
 * find and change entities there, and because the filtered ballList holds the same object
 * references, a row is redrawn through ballList.indexOf. A follow tap goes from the adapter to
 * followMatch, which posts to the server, updates push tags, flags the row and broadcasts a
 * MatchFollowEvent.
 */
package com.meltabex.station01.widget.match

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import app.shared.core.event.MatchFollowEvent
import app.shared.common.net.HttpCallback
import app.attrs.status.ScoreStateFormatter
import app.common.base.module.login.requireLogin
import app.shared.core.view.score.ScoreListener
import com.google.android.material.tabs.TabLayout
import com.mob.pushsdk.MobPush
import com.meltabex.station01.R
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.score.BallEntity
import com.meltabex.station01.entity.score.BallScoreData
import com.meltabex.station01.module.match.FilterType
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.match.dateList
import com.meltabex.station01.module.match.diyFootList
import com.meltabex.station01.module.match.keyword
import com.meltabex.station01.module.match.matchFilter
import com.meltabex.station01.module.match.cardEnable
import com.meltabex.station01.module.match.rankEnable
import com.meltabex.station01.module.match.cornerEnable
import com.meltabex.station01.module.match.showOdds
import com.meltabex.station01.module.match.matchLanguage
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.ExpendTextView
import com.bumptech.glide.Glide
import lib.common.ui.util.CommonUtils
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.layout_score.view.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.margin
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements ScoreListener so that outside code can push live score, time, TV and follow changes
 * into this list. `context` must be an Activity, because both network calls cast it to one.
 */
class MatchFootView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs), ScoreListener {
    /**
     * Backs the adapter directly, since the same instance is handed to FootAdapter. updateList
     * therefore clears and refills it in place rather than replacing it. It holds only the
     * filtered subset of `balls`, in display order.
     */
    private val ballList: MutableList<BallEntity> by lazy { ArrayList<BallEntity>() }
    /**
     * This is the unfiltered server list. Live events look entities up here, so a match hidden by
     * the filter still gets updated and shows current data once the filter changes.
     */
    var balls: List<BallEntity>? = null
    /**
     * Used as the `day` query parameter. It stays empty until buildDateTabs or a tab selection
     * copies a date from dateList.
     */
    var day = ""
    /**
     * This flag is true only after setVisibleToUser receives position 0. The annotation gives the
     * Java getter the name visibleToUser.
     */
    @get:JvmName("visibleToUser")
    var isVisibleToUser: Boolean = true
    var adapter: BaseCommentAdapter<BallEntity>

    /**
     * The layout must be inflated first, because every synthetic view accessor used below reads
     * from it. The tabs are built before the tab listener is attached, so selecting tab 3 during
     * the build does not trigger a load; the explicit loadScores call below does that instead.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_score, this)
        buildDateTabs()

        // The adapter receives this view so that a follow tap on a row can call back into
        // followMatch.
        adapter = FootAdapter(context, this, ballList)
        recyclerView.adapter = adapter

        // Toggling flips the selection, switches matchFilter between Hot and All, and re-filters
        // the cached `balls` without a network request.
        ivHot.setOnClickListener {
            ivHot.isSelected = !ivHot.isSelected
            matchFilter = if (!ivHot.isSelected) FilterType.Hot else FilterType.All
            tvHot.text = if (ivHot.isSelected) "热门" else "全部"
            onResortRequested()
        }
        // A row tap opens BallInfoActivity with type "1" and that row's tournament_id.
        adapter.setOnItemClickListener { _, i ->
            context.startActivity<BallInfoActivity>("type" to "1", "id" to ballList[i].tournament_id.toString())
        }

        loadScores()
        // Pull-to-refresh re-fetches the same `day`. The spinner is stopped in both callbacks of
        // loadScores.
        swipeRefresh.setOnRefreshListener { loadScores() }
        // A new tab copies its date into `day` and `keyword` and resets the toggle to unselected
        // with matchFilter Hot, then reloads. If the position is past the end of dateList, the
        // exception is swallowed, `day` keeps its old value and the reload still runs.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (dateList.isNotEmpty()) {
                    try {
                        // A null tab falls back to index 3, the same default that buildDateTabs
                        // selects.
                        day = dateList[tab?.position ?: 3].day
                        keyword = day
                    } catch (e: Exception) {
                    }
                    ivHot.isSelected = false
                    tvHot.text = "全部"
                    matchFilter = FilterType.Hot
                    loadScores()
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
    }

    /**
     * Redraws the row 10 seconds later so that the goal highlight turns off again; bindBallItem
     * selects viewBg only while ballEnterTime + 10 000 ms is in the future. The index is looked up
     * when the delay ends, because a resort may have moved the row, and a -1 is ignored by
     * notifyItemAt.
     */
    fun scheduleBallRefresh(ball: BallEntity) {
        postDelayed({ notifyItemAt(ballList.indexOf(ball)) }, 10000)
    }

    /**
     * Adds one tab per dateList entry. The child at index 1 of each tab view gets match-parent
     * params with a 3dp margin, 5dp horizontal padding and a selector background. The tab at index
     * 3 is selected as it is added.
     */
    fun buildDateTabs() {
        tabLayout.removeAllTabs()
        dateList.forEachIndexed { index, date ->
            tabLayout.addTab(
                tabLayout.newTab().setText(date.date).apply {
                    view.getChildAt(1).layoutParams =
                        LinearLayout.LayoutParams(-1, -1).apply { margin = CommonUtils.dp2px(context, 3f).toInt() }
                    view.getChildAt(1).setPadding(CommonUtils.dp2px(context, 5f).toInt(), 0, CommonUtils.dp2px(context, 5f).toInt(), 0)
                    view.getChildAt(1).setBackgroundResource(R.drawable.selector_tab_background)
                }, index == 3
            )
        }
        // `day` defaults to the fourth date. With fewer than four dates the lookup throws, the
        // exception is swallowed, and `day` keeps its previous value.
        if (dateList.isNotEmpty()) {
            try {
                day = dateList[3].day
                keyword = day
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Synchronized because it runs from the hot toggle, from network success and from posted live
     * events, all of which clear and refill the shared ballList.
     */
    @Synchronized
    @SuppressLint("NotifyDataSetChanged")
    fun updateList(list: List<BallEntity>) {
        ballList.clear()
        adapter.notifyDataSetChanged()
        balls = list
        // Hot keeps level 1 matches, Diy keeps matches whose league_id is in diyFootList, and
        // every other filter type keeps all matches.
        val filteredList = list.filter {
            when (matchFilter) {
                FilterType.Hot -> it.level == 1
                FilterType.Diy -> diyFootList.contains(it.league_id)
                else -> true
            }
        }
        // Rows are grouped by the sign of state (positive, then zero, then negative), and each
        // group is sorted by ascending match_time_int. For example, (state 2 at 20, state 0 at 5,
        // state -1 at 10, state 1 at 15) becomes 1@15, 2@20, 0@5, -1@10.
        ballList.addAll(filteredList.filter { it.state > 0 }
            .sortedWith(Comparator { o1, o2 -> o1.match_time_int - o2.match_time_int }))
        ballList.addAll(filteredList.filter { it.state == 0 }
            .sortedWith(Comparator { o1, o2 -> o1.match_time_int - o2.match_time_int }))
        ballList.addAll(filteredList.filter { it.state < 0 }
            .sortedWith(Comparator { o1, o2 -> o1.match_time_int - o2.match_time_int }))
        adapter.notifyDataSetChanged()
        // The empty view appears whenever the filter leaves nothing, even if the server returned
        // matches.
        if (ballList.isEmpty()) {
            emptyView.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Ignores out-of-range indices, which covers the -1 that indexOf returns for entities the
     * current filter has removed.
     */
    fun notifyItemAt(i: Int) {
        if (i in 0 until ballList.size) {
            adapter.notifyItemChanged(i)
        }
    }

    /**
     * Shows the loading state and GETs football_score_list for the current `day`, parsed as
     * BallScoreData. On failure, only the spinner and loading view are cleared, so the old list
     * stays on screen. On success with null data, the list is also left unchanged.
     */
    fun loadScores() {
        multipleLayout?.showLoading()
        OkClientHelper.get2(
            context as Activity, "football_score_list?day=$day", BallScoreData::class.java,
            object : HttpCallback {
                override fun onFailure(e: Any?) {
                    swipeRefresh.isRefreshing = false
                    multipleLayout.showContent()
                }

                override fun onSuccess(t: Any?) {
                    swipeRefresh.isRefreshing = false
                    val data = (t as BallScoreData).data
                    if (data != null) {
                        // Cleared just before updateList stores the new list in `balls` again.
                        balls = null
                        updateList(data)
                    }
                    multipleLayout.showContent()
                }
            })

    }

    /**
     * Only teamIndex 0 schedules the delayed redraw. Both goal branches in onLiveEvents pass 0, so
     * every goal event schedules it.
     */
    fun onBallEnteredTeam(teamIndex: Int, ball: BallEntity) {
        if (teamIndex == 0) {
            scheduleBallRefresh(ball)
        }
    }

    /**
     * Applies a batch of live match changes, but only while tab 3 is selected. Each event is
     * matched to an entity in `balls` by tournament_id, and unknown ids are skipped. The try wraps
     * the whole loop, so one malformed event drops the rest of the batch.
     */
    override fun onLiveEvents(events: JSONArray) {
        try {
            // live updates are applied only while the default date tab (index 3) is shown
            if (tabLayout.selectedTabPosition == 3) {
                for (j in 0 until events.length()) {
                    var needsRefresh = false
                    val json = events.getJSONObject(j)
                    val tournamentId = json.getLong("tournament_id")
                    val entity = balls?.find { it.tournament_id == tournamentId } ?: continue

                    // Each key that is present overwrites its field and marks the row for redraw.
                    // Red cards and goals also set ballInTeam: 0 for home, 1 for away.
                    if (json.has("home_red")) {
                        entity.home_red = json.getInt("home_red")
                        entity.ballInTeam = 0
                        needsRefresh = true
                    }
                    if (json.has("home_yellow")) {
                        entity.home_yellow = json.getInt("home_yellow")
                        needsRefresh = true
                    }
                    if (json.has("away_yellow")) {
                        entity.away_yellow = json.getInt("away_yellow")
                        needsRefresh = true
                    }
                    if (json.has("away_red")) {
                        entity.away_red = json.getInt("away_red")
                        entity.ballInTeam = 1
                        needsRefresh = true
                    }
                    if (json.has("home_corner")) {
                        entity.home_corner = json.getInt("home_corner")
                        needsRefresh = true
                    }
                    if (json.has("away_corner")) {
                        entity.away_corner = json.getInt("away_corner")
                        needsRefresh = true
                    }
                    if (json.has("home_score_up")) {
                        entity.home_score_up = json.getInt("home_score_up")
                        needsRefresh = true
                    }
                    if (json.has("away_score_up")) {
                        entity.away_score_up = json.getInt("away_score_up")
                        needsRefresh = true
                    }
                    // A goal stamps ballEnterTime with the current time, which turns on the row's
                    // 10-second highlight in bindBallItem.
                    if (json.has("home_score")) {
                        entity.home_score = json.getInt("home_score")
                        entity.ballEnterTime = System.currentTimeMillis()
                        entity.ballInTeam = 0
                        onBallEnteredTeam(0, entity)
                        needsRefresh = true
                    }
                    if (json.has("away_score")) {
                        entity.ballEnterTime = System.currentTimeMillis()
                        entity.away_score = json.getInt("away_score")
                        entity.ballInTeam = 1
                        onBallEnteredTeam(0, entity)
                        needsRefresh = true
                    }
                    // Only a non-empty explain is applied, so an empty value never clears a note
                    // that is already shown.
                    if (json.has("explain")) {
                        val explain = json.getString("explain")
                        if (!explain.isNullOrEmpty()) {
                            entity.explain = explain
                            needsRefresh = true
                        }
                    }
                    // A change from non-negative to negative state moves the match into another
                    // sort group. In that case the whole list is resorted on the UI thread, and
                    // the single-row redraw is cancelled because updateList notifies the full data
                    // set. For example, 2 → -1 resorts, while 1 → 2 only stores the new state. An
                    // event without `state` always requests a redraw.
                    if (json.has("state")) {
                        if (entity.state >= 0 && json.getInt("state") < 0) {
                            entity.state = json.getInt("state")
                            post { balls?.let { updateList(it) } }
                            needsRefresh = false
                        }
                        entity.state = json.getInt("state")
                    } else {
                        needsRefresh = true
                    }
                    // Redraws are skipped while the list scrolls. The entity is already updated,
                    // so the new values appear when that row is bound again. post queues the
                    // redraw on the view's UI thread.
                    if (needsRefresh && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        post { notifyItemAt(ballList.indexOf(entity)) }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Updates on_time, which bindBallItem shows as the minute text for states 1 and 3. Unlike
     * onLiveEvents, this is not limited to tab 3, and events without on_time or with unknown ids
     * are skipped.
     */
    override fun onMatchTimeChanged(json: JSONArray) {
        for (j in 0 until json.length()) {
            val jsonObject = json.getJSONObject(j)
            val tournamentId = jsonObject.getLong("tournament_id")
            if (!jsonObject.has("on_time")) {
                continue
            }
            val entity = balls?.find { it.tournament_id == tournamentId } ?: continue
            entity.on_time = jsonObject.getString("on_time")
            if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                post { notifyItemAt(ballList.indexOf(entity)) }
            }
        }
    }

    /**
     * Stores the flag in isActive, which is declared further down in this class.
     */
    override fun setActive(active: Boolean) {
        this.isActive = active
    }

    /**
     * Logging in reloads the list so follow flags come from the server. Logging out clears
     * is_follow on every cached entity and rebinds the visible range.
     */
    override fun onLoginChanged(logged: Boolean) {
        if (logged) {
            loadScores()
        } else {
            balls?.forEach {
                it.is_follow = 0
                adapter.notifyItemRangeChanged(0, ballList.size)
            }
        }
    }

    /**
     * Rebuilding the tabs resets `day` to the fourth date before the fetch.
     */
    override fun onReload() {
        buildDateTabs()
        loadScores()
    }

    /**
     * Runs only on tab 3. Once a match has is_tv 1, later events leave it unchanged, and an event
     * without is_tv is ignored.
     */
    override fun onTvChanged(json: JSONObject, type: String) {
        try {
            if (tabLayout.selectedTabPosition == 3) {
                val id = json.getLong("id")
                val entity = balls?.find { it.tournament_id == id } ?: return
                if (entity.is_tv == 1 || !json.has("is_tv")) return
                entity.is_tv = json.getInt("is_tv")
                notifyItemAt(ballList.indexOf(entity))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Only genre 1 is handled, which is the genre that followMatch sends and broadcasts.
     */
    override fun onFollowChanged(matchId: Long, genre: Int, followState: Int) {
        if (genre == 1) {
            updateFollowFlag(matchId, followState)
        }
    }

    /**
     * Rebinds every row so that it re-reads the shared display flags (cardEnable, rankEnable,
     * cornerEnable, matchLanguage) used in bindBallItem.
     */
    override fun onRefreshList() {
        try {
            if (ballList.isNotEmpty()) {
                adapter.notifyItemRangeChanged(0, ballList.size)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Re-applies the current filter and order to the cached list without a network request. It
     * does nothing before the first successful load.
     */
    override fun onResortRequested() {
        balls?.let { updateList(it) }
    }

    private var isActive = true

    override fun setVisibleToUser(position: Int) {
        isVisibleToUser = position == 0
    }

    /**
     * The tap is refused with a toast while showOdds is on. Otherwise the request sends the
     * inverse of the current flag: is_follow 1 sends "0", and is_follow 0 sends "1".
     */
    fun followMatch(matchId: Long, isFollow: Int, matchState: Int) {
        if (showOdds) {
            Toast.makeText(context, "无效操作", Toast.LENGTH_SHORT).show()
            return
        }
        multipleLayout?.showLoading()
        val formBody = FormBody.Builder().add("tournament_id", matchId.toString()).add("genre", "1")
            .add("is_follow", if (isFollow == 1) "0" else "1").build()
        OkClientHelper.post2(context as Activity, "set_match_follow", formBody, BaseResData::class.java, object : HttpCallback {
            override fun onFailure(e: Any?) {
                multipleLayout?.showContent()
            }

            override fun onSuccess(t: Any?) {
                val baseResData = t as BaseResData
                multipleLayout?.showContent()
                // With code 200, a new follow adds the push tag only when matchState >= 0, while
                // an unfollow always deletes it. For example, matchId 42 with isFollow 0 and state
                // 0 adds "p_1_42" and sets the row flag to 1. The flipped flag is then broadcast
                // as genre 1 with "foot". Any other code shows the server's msg.
                if (baseResData.code == 200) {
                    if (isFollow == 0) {
                        if (matchState >= 0) {
                            MobPush.addTags(arrayOf("p_${1}_$matchId"))
                        }
                    } else {
                        MobPush.deleteTags(arrayOf("p_${1}_$matchId"))
                    }
                    updateFollowFlag(matchId, if (isFollow == 0) 1 else 0)
                    EventBus.getDefault().post(MatchFollowEvent(matchId, 1, if (isFollow == 0) 1 else 0, "foot"))
                } else {
                    Toast.makeText(context, baseResData.msg, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Searches only ballList, so a match hidden by the current filter keeps its old flag here. Any
     * exception during the lookup is swallowed.
     */
    fun updateFollowFlag(matchId: Long, flag: Int) {
        try {
            val entity = ballList.find { it.tournament_id == matchId } ?: return
            entity.is_follow = flag
            notifyItemAt(ballList.indexOf(entity))
        } catch (e: Exception) {
        }
    }

    /**
     * Binds item_score_foot rows from BallEntity. It keeps matchView so that a follow tap can
     * reach followMatch.
     */
    class FootAdapter(val context: Context, val matchView: MatchFootView, list: MutableList<BallEntity>) :
            BaseCommentAdapter<BallEntity>(context, R.layout.item_score_foot, list) {

        @SuppressLint("SetTextI18n")
        fun bindBallItem(holder: ViewHolder?, ball: BallEntity?) {
            holder?.getTextView(R.id.tvTypeName)?.text = ball?.getLeagueName(matchLanguage)
            // The league name is drawn in the entity's color string. If that string cannot be
            // parsed, the color falls back to colorPrimeText.
            holder?.getTextView(R.id.tvTypeName)?.let {
                it.textColor = try {
                    Color.parseColor(ball?.color)
                } catch (e: Exception) {
                    ContextCompat.getColor(context, R.color.colorPrimeText)
                }
            }
            holder?.getImageView(R.id.ivHomeLogo)?.let {
                Glide.with(context).asBitmap().load(ball?.home_logo).placeholder(R.mipmap.icon_no_img_football)
                        .error(R.mipmap.icon_no_img_football).into(it)
            }
            holder?.getImageView(R.id.ivAwayLogo)?.let {
                Glide.with(context).asBitmap().load(ball?.away_logo).placeholder(R.mipmap.icon_no_img_football)
                        .error(R.mipmap.icon_no_img_football).into(it)
            }
            // The badge behind the league name is tinted with the league color, falling back to
            // color_ed6262. Only its top-right and bottom-right corners are rounded (96dp), so the
            // left edge stays square.
            holder?.getView(R.id.viewRoundBg)?.let {
                it.background = GradientDrawable().apply {
                    setColor(
                            ColorStateList.valueOf(
                                            try {
                                                Color.parseColor(ball?.color)
                                            } catch (e: Exception) {
                                                ContextCompat.getColor(context, R.color.color_ed6262)
                                            }
                                    )
                            )
                    cornerRadii = floatArrayOf(
                            0f, 0f,
                            CommonUtils.dp2px(context, 96f), CommonUtils.dp2px(context, 96f),
                            CommonUtils.dp2px(context, 96f), CommonUtils.dp2px(context, 96f),
                            0f, 0f
                    )
                }
            }

            /**
             * 刚刚进球背景闪烁
             */
            holder?.getView(R.id.viewBg)?.isSelected = (ball?.ballEnterTime ?: 0L) + 10 * 1000 > System.currentTimeMillis()
            holder?.getTextView(R.id.tvHomeName)?.text = ball?.getHomeName(matchLanguage)
            holder?.getTextView(R.id.tvAwayName)?.text = ball?.getAwayName(matchLanguage)
            holder?.getView(R.id.ivAttention)?.isSelected = ball?.is_follow == 1
            holder?.getTextView(R.id.tvTime)?.text = ball?.match_time
            // 状态信息那里显示时间
            holder?.getTextView(R.id.tvStatus)?.text =
                    if (ball != null && (ball.state == 1 || ball.state == 3)) "${ball.on_time}'"
                    else ScoreStateFormatter.footStatus(ball?.state ?: 0)
            // Status colors: state 2 is blue, states 0 and -1 are grey, and any other state,
            // including a null ball, uses color_ed6262.
            holder?.getTextView(R.id.tvStatus)?.setTextColor(
                    when (ball?.state) {
                        2 -> Color.parseColor("#4A87CA")
                        0, -1 -> Color.parseColor("#B5B5B5")
                        else -> ContextCompat.getColor(context, R.color.color_ed6262)
                    }
            )
            // State 0 shows "VS" in dark text. Any other state shows "home:away" in red, such as
            // "2:1".
            val notStart = ball != null && ball.state == 0
            holder?.getTextView(R.id.tvVs)?.let {
                it.textColor = ContextCompat.getColor(context, if (notStart) R.color.color_181818 else R.color.color_e64545)
            }
            holder?.getTextView(R.id.tvVs)?.text = if (notStart) "VS" else "${ball?.home_score}:${ball?.away_score}"
            // The half score appears when state is -1 or above 1. Corners appear when state is
            // positive or -1 and cornerEnable is on. For example, state 2 with cornerEnable gives "半:1-0
            // 角:3-2", and state 1 gives only "角:3-2".
            holder?.getTextView(R.id.tvCorner)?.text =
                    "${if (ball?.state != -1 && (ball?.state ?: 0) <= 1) "" else "半:${ball?.home_score_up}-${ball?.away_score_up} "}${if (((ball?.state
                                        ?: 0) > 0 || ball?.state == -1) && cornerEnable
                    ) "角:${ball?.home_corner}-${ball?.away_corner}" else ""}"
            // The TV icon shows only when is_tv is 1.
            holder?.getView(R.id.ivVideo)?.visibility = if (ball != null && ball.is_tv == 1) View.VISIBLE else View.GONE
            // The ranking labels depend only on rankEnable.
            holder?.getView(R.id.tvAwayRanking)?.visibility = if (rankEnable) View.VISIBLE else View.GONE
            holder?.getView(R.id.tvHomeRanking)?.visibility = if (rankEnable) View.VISIBLE else View.GONE
            // A card badge appears only when cardEnable is on and that count is above zero. Its
            // text is set below either way.
            holder?.getView(R.id.tvHomeRedCard)?.visibility = if (cardEnable && ball != null && (ball.home_red) > 0) View.VISIBLE else View.GONE
            holder?.getView(R.id.tvHomeYellowCard)?.visibility =
                    if (cardEnable && ball != null && (ball.home_yellow) > 0) View.VISIBLE else View.GONE
            holder?.getView(R.id.tvAwayYellowCard)?.visibility =
                    if (cardEnable && ball != null && (ball.away_yellow) > 0) View.VISIBLE else View.GONE
            holder?.getView(R.id.tvAwayRedCard)?.visibility = if (cardEnable && ball != null && (ball.away_red) > 0) View.VISIBLE else View.GONE
            holder?.getTextView(R.id.tvHomeRedCard)?.text = ball?.home_red?.toString()
            holder?.getTextView(R.id.tvHomeYellowCard)?.text = ball?.home_yellow?.toString()
            holder?.getTextView(R.id.tvAwayYellowCard)?.text = ball?.away_yellow?.toString()
            holder?.getTextView(R.id.tvAwayRedCard)?.text = ball?.away_red?.toString()
            // The note view is hidden for a null or empty explain. Otherwise it is shown with the
            // explain text.
            holder?.getView(R.id.expandView)?.visibility = if (ball?.explain.isNullOrEmpty()) View.GONE else View.VISIBLE
            (holder?.getView(R.id.expandView) as ExpendTextView?)?.tvShowText = ball?.explain
        }

        /**
         * The click listener is set again on every bind, so it always captures this row's current
         * ball. requireLogin(true) gates the tap, and followMatch receives the entity's current
         * follow flag and state.
         */
        override fun convert(holder: ViewHolder?, ball: BallEntity?) {
            bindBallItem(holder, ball)
            holder?.getView(R.id.ivAttention)?.setOnClickListener {
                if (context.requireLogin(true)) {
                    if (ball != null) {
                        matchView.followMatch(ball.tournament_id, ball.is_follow, ball.state)
                    }
                }
            }
        }
    }
}
