/*
 * A swipe-to-refresh list of matches for one page. setData stores the date groups and setCurrent
 * picks one; both call showCurrent, which refills shown and toggles the empty view. A tap opens
 * BallInfoActivity with the tapped match's fields. Pull-to-refresh posts RefreshEvent. A loading
 * flag in the companion object is shared by every instance and blocks further posts until
 * setLoading clears it. finishRefresh only hides the spinner.
 */
package com.meltabex.station01.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import com.meltabex.station01.R
import com.meltabex.station01.entity.live.LiveListData
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.score.app.event.RefreshEvent
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One page of the live tab: the matches of one sport (`type` 0 all, 1 football, 2 basketball,
 * 3 other) for the selected date group.
 */
class BallListView(ctx: Context, val type: Int) : FrameLayout(ctx) {
    private var groups: List<LiveListData.LiveMatchEntity>? = null
    private var current = 0
    /**
     * The adapter was built on this same list instance, so it is cleared and refilled in place,
     * never replaced.
     */
    private val shown = ArrayList<LiveListData.LiveBean>()
    private val swipeRefresh: SwipeRefreshLayout
    private val emptyView: View
    private val adapter: BaseCommentAdapter<LiveListData.LiveBean>

    init {
        LayoutInflater.from(ctx).inflate(R.layout.layout_ball_list, this, true)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        emptyView = findViewById(R.id.tvEmpty)
        adapter = object : BaseCommentAdapter<LiveListData.LiveBean>(ctx, R.layout.item_live_match, shown) {
            override fun convert(holder: ViewHolder, item: LiveListData.LiveBean) {
                bindMatch(holder, item)
            }
        }
        adapter.setOnItemClickListener { _, position ->
            val bean = shown[position]
            context.startActivity<BallInfoActivity>(
                "type" to bean.tournament_type,
                "id" to bean.tournament_id,
                "state" to bean.state,
                "memberId" to bean.member_id,
                "url" to bean.url
            )
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        swipeRefresh.setOnRefreshListener { refresh() }
    }

    fun setData(list: List<LiveListData.LiveMatchEntity>?) {
        groups = list
        showCurrent()
    }

    fun setCurrent(index: Int) {
        current = index
        showCurrent()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataChanged() {
        adapter.notifyDataSetChanged()
    }

    /** Starts a reload of the match lists unless one is already running. */
    fun refresh() {
        // loading is shared by all pages, so one running reload blocks refresh everywhere. It
        // stays true until setLoading(false) is called.
        if (loading) return
        loading = true
        swipeRefresh.isRefreshing = true
        EventBus.getDefault().post(RefreshEvent())
    }

    fun finishRefresh() {
        swipeRefresh.isRefreshing = false
    }

    private fun showCurrent() {
        shown.clear()
        // When groups is null or the index is outside it, the page shows the empty view. Example:
        // setCurrent(3) with two groups.
        groups?.getOrNull(current)?.list?.let { shown.addAll(it) }
        emptyView.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        notifyDataChanged()
    }

    @SuppressLint("SetTextI18n")
    private fun bindMatch(holder: ViewHolder, bean: LiveListData.LiveBean) {
        holder.getTextView(R.id.tvLeagueName).text = bean.league_name_zh.orEmpty()
        holder.getTextView(R.id.tvTime).text =
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(bean.start_time_int * 1000L))
        // A state above 0 shows on_time with an apostrophe, such as 67', or the in-progress label
        // when on_time is empty. A state of 0 shows the not-started label, and a negative state
        // shows the ended label.
        holder.getTextView(R.id.tvState).text = when {
            bean.state > 0 -> if (bean.on_time.isNullOrEmpty()) "进行中" else "${bean.on_time}'"
            bean.state == 0 -> "未开始"
            else -> "已结束"
        }
        holder.getTextView(R.id.tvHomeName).text = bean.home_team_zh.orEmpty()
        holder.getTextView(R.id.tvAwayName).text = bean.away_team_zh.orEmpty()
        holder.getTextView(R.id.tvScore).text =
            if (bean.state == 0) "VS" else "${bean.home_score} - ${bean.away_score}"
    }

    companion object {
        private var loading = false

        fun setLoading(isLoading: Boolean) {
            loading = isLoading
        }
    }
}
