/*
 * Shows match lists on four swipeable pages, with a custom four-tab strip above them and a date
 * TabLayout, all fed from the shared SingletonLiveData store. requestMatchList fetches the list
 * and stores its dates and matches. buildDateTabs and refreshBallData then push that data into
 * four BallListView pages, which are created lazily and reused. A RefreshEvent, resuming while
 * onLiveTab is set, and becoming page 3 each trigger a refetch, while score events patch live
 * scores in place. loadData touches layout views and registers with EventBus, so it needs the
 * inflated layout, and onDestroy undoes the registration.
 */
package com.meltabex.station01.module.live

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSON
import com.meltabex.station01.base.BaseFragment
import com.common.lib.listener.TabPageListener
import lib.common.ui.util.CommonUtils
import com.google.android.material.tabs.TabLayout
import com.score.app.event.RefreshEvent
import com.score.app.event.ScoreEvent
import app.shared.common.net.HttpCallback
import app.attrs.core.net.ResultParser
import com.meltabex.station01.R
import com.meltabex.station01.entity.live.LiveListData
import com.meltabex.station01.entity.live.LiveTimeData
import com.meltabex.station01.entity.socket.SocketScoreBean
import com.meltabex.station01.module.chat.findFirst
import com.meltabex.station01.module.live.procotol.SingletonLiveData
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.BallListView
import kotlinx.android.synthetic.main.frag_live.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.margin

class LiveFrag : BaseFragment(), TabPageListener {
    /**
     * True while the last page reported to onPageVisibilityChanged was 3; it gates the refetch on
     * resume and the handling of score events.
     */
    var onLiveTab = false
    /**
     * Dates from the last successful fetch; while null, buildDateTabs returns without touching the
     * tabs.
     */
    var dateList: ArrayList<LiveTimeData>? = null
    /**
     * Set before a request and cleared in both callbacks, so a second request is dropped while one
     * is in flight.
     */
    var loading = false
    /**
     * Mirrors the pager index, 0 to 3, as set in selectTab.
     */
    var currentTab = 0

    /**
     * Built on first access; the adapter and every method share these same four instances, so data
     * set on a page survives when the pager removes and re-adds it.
     */
    private val ballViewsLazy = lazy {
        createBallViews()
    }

    private fun refreshCurrentBallList(view: View) {
        getBallViews()[viewPager.currentItem].refresh()
    }

    private fun onFirstTabClick(view: View) {
        // Clicking the tab that is already selected does nothing.
        if (!tvTabFirst.isSelected) {
            selectTab(0)
        }
    }

    private fun onSecondTabClick(view: View) {
        if (!tvTabSecond.isSelected) {
            selectTab(1)
        }
    }

    private fun onThirdTabClick(view: View) {
        if (!tvTabThird.isSelected) {
            selectTab(2)
        }
    }

    private fun onFourthTabClick(view: View) {
        if (!rlTabFourth.isSelected) {
            selectTab(3)
        }
    }

    private fun buildDateTabs() {
        val list = dateList ?: return
        // Exactly five dates use fixed-width tabs; any other count, including zero, makes the
        // strip scrollable.
        if (list.size == 5) {
            dateTabLayout.tabMode = TabLayout.MODE_FIXED
        } else {
            dateTabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        }
        dateTabLayout.run {
            // Cleared first so that each refetch replaces the tabs instead of appending to them.
            removeAllTabs()
            list.forEach {
                // Builds the label by text replacement: date "3月5日" and week "星期一" give "3-5\n周一".
                addTab(newTab().setText(
                    it.date.replace("月", "-").replace("日", "") + "\n${it.week.replace("星期", "周")}").apply {
                    // Styles the second child of the tab's view: full-size layout params with a
                    // 5dp margin, 5dp horizontal padding and a selector background.
                    this.view.getChildAt(1).layoutParams =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ).apply {
                            margin = CommonUtils.dp2px(requireContext(), 5f).toInt()
                        }
                    this.view.getChildAt(1)
                        .setPadding(
                            CommonUtils.dp2px(requireContext(), 5f).toInt(),
                            0,
                            CommonUtils.dp2px(requireContext(), 5f).toInt(),
                            0
                        )
                    this.view.getChildAt(1).setBackgroundResource(R.drawable.selector_tab_background)
                })
            }
        }
    }

    private fun selectTab(index: Int) {
        // Setting currentItem to a new page fires onPageSelected, which calls selectTab again with
        // the same index, so the styling below simply runs twice.
        viewPager.currentItem = index
        currentTab = index
        val tabs = listOf(tvTabFirst, tvTabSecond, tvTabThird, tvTabFourth)
        val indicators = listOf(indicatorFirst, indicatorSecond, indicatorThird, indicatorFourth)
        // Every tab is reset to 15sp regular with its indicator hidden; only the current one is
        // then made bold at 17sp with its indicator shown.
        tabs.forEach {
            it.typeface = Typeface.DEFAULT
            it.textSize = 15f
            it.isSelected = false
        }
        indicators.forEach { it.visibility = View.GONE }
        // An index outside 0 to 3 leaves all four tabs unselected.
        when (currentTab) {
            0 -> {
                tvTabFirst.isSelected = true
                tvTabFirst.typeface = Typeface.DEFAULT_BOLD
                tvTabFirst.textSize = 17f
                indicatorFirst.visibility = View.VISIBLE
            }
            1 -> {
                tvTabSecond.isSelected = true
                tvTabSecond.typeface = Typeface.DEFAULT_BOLD
                tvTabSecond.textSize = 17f
                indicatorSecond.visibility = View.VISIBLE
            }
            2 -> {
                tvTabThird.isSelected = true
                tvTabThird.typeface = Typeface.DEFAULT_BOLD
                tvTabThird.textSize = 17f
                indicatorThird.visibility = View.VISIBLE
            }
            3 -> {
                tvTabFourth.isSelected = true
                tvTabFourth.typeface = Typeface.DEFAULT_BOLD
                tvTabFourth.textSize = 17f
                indicatorFourth.visibility = View.VISIBLE
            }
        }
    }

    fun getBallViews() = ballViewsLazy.value

    /**
     * Four pages, each given its index; this matches the adapter's count of 4 and the types 0 to 3
     * that refreshBallData asks the store for.
     */
    fun createBallViews() = Array(4) {
        BallListView(requireContext(), it)
    }

    /**
     * Only i == 0 sends a request; any other value returns without effect.
     */
    fun requestMatchList(i: Int) {
        if (i == 0) {
            if (loading) {
                return
            }
            loading = true
            OkClientHelper.get2(activity,
                "match_lists/$matchListType",
                LiveListData::class.java,
                object : HttpCallback {
                    override fun onFailure(response: Any?) {
                        // Exceptions from these UI calls are swallowed, so loading is still reset
                        // and the toast still shown.
                        try {
                            BallListView.setLoading(false)
                            getBallViews().forEach {
                                it.finishRefresh()
                            }
                            transLayout.showContent()
                        } catch (e: Exception) {

                        }
                        loading = false
                        showToast(ResultParser.parseMessage(response))
                    }

                    override fun onSuccess(response: Any?) {
                        val result = response as LiveListData
                        // If data is null, the previous dates and store contents stay, but the
                        // tabs and pages are still rebuilt from them.
                        result.data?.run {
                            dateList = date_list
                            SingletonLiveData.instance.updateMatches(result.data.match_list)
                        }
                        buildDateTabs()
                        refreshBallData()
                        transLayout.showContent()
                        BallListView.setLoading(false)
                        getBallViews().forEach {
                            it.finishRefresh()
                        }
                        loading = false
                    }
                })
        }
    }

    /**
     * Page i receives getMatchesByType(i); the count badge shows only when getOtherTotalCount is
     * above zero, for example 3 shows "3".
     */
    fun refreshBallData() {
        for (i in getBallViews().indices) {
            getBallViews()[i].setData(SingletonLiveData.instance.getMatchesByType(i))
        }
        SingletonLiveData.instance.run {
            if (getOtherTotalCount() > 0) {
                tvOtherCount.visibility = View.VISIBLE
                tvOtherCount.text = "${getOtherTotalCount()}"
            } else {
                tvOtherCount.visibility = View.GONE
            }
        }
    }

    override fun onPageVisibilityChanged(page: Int) {
        // Fetches only on the change into page 3 while resumed; staying on page 3 does not
        // refetch.
        if (page == 3 && !onLiveTab && isResumed) requestMatchList(0)
        onLiveTab = page == 3
    }

    override fun getLayoutId() = R.layout.frag_live

    /**
     * The pages are filled from whatever the store already holds before the response arrives, and
     * filled again in onSuccess.
     */
    override fun loadData() {
        EventBus.getDefault().register(this)
        requestMatchList(0)
        selectTab(0)
        refreshBallData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewRefreshEvent(event: RefreshEvent) {
        requestMatchList(0)
    }

    /**
     * Coming back to the foreground while on page 3 refetches, unless a request is still pending.
     */
    override fun onResume() {
        super.onResume()
        if (onLiveTab) {
            requestMatchList(0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScoreEvent(event: ScoreEvent) {
        // Parse errors and any other exception are swallowed, so a bad message is just ignored.
        try {
            val scoreList =
                JSON.parseArray(event.json, SocketScoreBean::class.java)
            // Outside page 3, or when not resumed, the update is dropped.
            if (onLiveTab && isResumed) {
                val curDataList = SingletonLiveData.instance.getMatchesByType(0)
                if (!curDataList.isNullOrEmpty() && !scoreList.isNullOrEmpty()) {
                    val dateGroups = SingletonLiveData.instance.getMatchesByType(0)!!
                    val liveMatches = ArrayList<LiveListData.LiveBean>()
                    // Only the first date group of type 0 is searched for matches.
                    dateGroups.subList(0, 1).forEach {
                        liveMatches.addAll(it.list)
                    }
                    scoreList.forEach {
                        // The first match whose tournament_id equals the socket entry's match_id
                        // is patched.
                        val match = liveMatches.findFirst { candidate ->
                            candidate.tournament_id == it.match_id
                        }
                        if (match != null) {
                            // A zero score or state, or an empty on_time, counts as no change, so
                            // these fields are never reset to zero this way.
                            if (it.away_score != 0) {
                                match.away_score = it.away_score
                            }
                            if (it.home_score != 0) {
                                match.home_score = it.home_score
                            }
                            if (!TextUtils.isEmpty(it.on_time)) {
                                match.on_time = it.on_time
                            }
                            if (it.state != 0) {
                                match.state = it.state
                            }
                        }
                        // All pages are told to redraw after each score entry, whether or not it
                        // matched.
                        getBallViews().forEach {
                            it.notifyDataChanged()
                        }
                    }
                }
            }
        } catch (e: Exception) {

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initListener() {
        clRefresh.setOnClickListener { refreshCurrentBallList(it) }
        tvTabFirst.setOnClickListener { onFirstTabClick(it) }
        tvTabSecond.setOnClickListener { onSecondTabClick(it) }
        tvTabThird.setOnClickListener { onThirdTabClick(it) }
        rlTabFourth.setOnClickListener { onFourthTabClick(it) }
        // Swiping keeps the custom tab styling in step with the pager.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectTab(position)
            }
        })
        dateTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // The chosen date index goes to the page now shown; a null tab falls back to 0.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                getBallViews()[viewPager.currentItem].setCurrent(tab?.position ?: 0)
            }
        })
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        viewPager.adapter = PageAdapter()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Path segment of the fetch URL, giving "match_lists/99" by default.
     */
    var matchListType = "99"

    /**
     * Serves the four shared pages; destroyItem only detaches a view, and instantiateItem
     * re-attaches the same instance.
     */
    inner class PageAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == obj
        }

        override fun getCount(): Int {
            return 4
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return getBallViews()[position].also {
                container.addView(it)
            }
        }
    }
}
