/*
 * Robolectric tests for the score screens: the live tab with its sport pages and date tabs, the
 * football list in MatchFootView with day tabs, filters and follow stars, the followed-matches
 * page, the match room and odds details, and the settings screen, plus direct checks of dateList
 * and SingletonLiveData. Display options live in top-level mutable globals, so resetDisplayGlobals
 * restores them before each test. Data is changed through backend(path, values), and scores reach
 * the screens by reload, RefreshEvent, ScoreEvent or the match socket. Tests that push a score
 * first call awaitAnswers, because an answer to a list load still in flight would overwrite the
 * pushed values. Rows are read through rows(), which forces a layout, and are told apart by home
 * team name.
 */
package com.meltabex.station01

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attrs.common.startup.AppInitializer
import app.score.adapter.ScoreAdapter
import app.shared.common.event.LoginEvent
import app.shared.common.net.HostConfig
import app.shared.core.event.MatchFollowEvent
import com.alibaba.fastjson.JSON
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.entity.live.LiveListData
import com.meltabex.station01.entity.score.BallEntity
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.ballInfo.OddsDetailsActivity
import com.meltabex.station01.module.live.LiveFrag
import com.meltabex.station01.module.live.procotol.SingletonLiveData
import com.meltabex.station01.module.login.LoginActivity
import com.meltabex.station01.module.match.BallSettingAct
import com.meltabex.station01.module.match.FilterType
import com.meltabex.station01.module.match.dateList
import com.meltabex.station01.module.match.diyFootList
import com.meltabex.station01.module.match.matchFilter
import com.meltabex.station01.module.match.refreshDateList
import com.meltabex.station01.module.match.cornerEnable
import com.meltabex.station01.module.match.showOdds
import com.meltabex.station01.module.match.basketHomeAway
import com.meltabex.station01.module.match.matchLanguage
import com.meltabex.station01.util.SpHelper
import com.meltabex.station01.widget.match.MatchFootView
import com.score.app.event.RefreshEvent
import com.score.app.event.ScoreEvent
import okhttp3.FormBody
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.StandIn
import java.time.LocalDate

class ScoresTest : AppTest() {

    /** Home team of each seeded match; home names are unique, so a row is known by its home name. */
    private val home = mapOf("30001" to "红队", "30002" to "绿队", "30003" to "蓝队", "30004" to "黄队")

    /**
     * These globals outlive activities. Without the reset, a test such as liv13, which turns
     * corners off and sets the language to 1 (traditional names), would change what later tests
     * see.
     */
    @Before
    fun resetDisplayGlobals() {
        matchLanguage = 0
        cornerEnable = true
        showOdds = false
        basketHomeAway = true
        matchFilter = FilterType.Hot
        diyFootList.clear()
    }

    @Test
    fun liv6_liveListBySportAndDate() {
        val main = start(MainActivity::class.java)
        main.click(R.id.tvMainTab3)
        val live = main.liveFrag()
        val dates = live.requireView().findViewById<TabLayout>(R.id.dateTabLayout)
        // The live list has loaded once the date TabLayout holds five tabs. The first tab carries
        // today's label.
        waitUntil("live list") { dates.tabCount == 5 }
        assertEquals(label(LocalDate.now()), dates.getTabAt(0)!!.text.toString())
        // Page 0 lists matches of every sport page; pages 1 to 3 each list only their own matches
        // for the selected date. Page 3 is empty for today.
        val pages = live.getBallViews()
        assertEquals(listOf("雄狮", "红队"), pages[0].homes())
        assertEquals(listOf("红队"), pages[1].homes())
        assertEquals(listOf("雄狮"), pages[2].homes())
        assertEquals(listOf<String>(), pages[3].homes())
        assertEquals(View.GONE, live.requireView().findViewById<View>(R.id.tvOtherCount).visibility)

        // Choosing the fourth sport tab makes its label bold at 17sp and shows its indicator.
        // textSize is in pixels, so it is divided by scaledDensity to compare in sp.
        live.requireView().findViewById<View>(R.id.rlTabFourth).performClick()
        val fourth = live.requireView().findViewById<TextView>(R.id.tvTabFourth)
        assertEquals(Typeface.DEFAULT_BOLD, fourth.typeface)
        assertEquals(17f, fourth.textSize / fourth.resources.displayMetrics.scaledDensity, 0.01f)
        assertEquals(View.VISIBLE, live.requireView().findViewById<View>(R.id.indicatorFourth).visibility)
        live.requireView().findViewById<View>(R.id.tvTabSecond).performClick()
        // Date tab 1 swaps the contents of the existing page views: page 1 now shows 黄队 instead of
        // 红队.
        dates.getTabAt(1)!!.select()
        assertEquals(listOf("黄队"), pages[1].homes())

        dates.getTabAt(0)!!.select()
        // Showing the tab may have started a second load; a refresh is dropped while one runs.
        awaitAnswers("list loads done")
        // clRefresh reloads the list, so the changed score of 30001 shows as "4 - 0". single()
        // also checks that page 1 holds exactly one row.
        backend("standin/match/30001", mapOf("home_score" to "4"))
        live.requireView().findViewById<View>(R.id.clRefresh).performClick()
        waitUntil("refreshed list") { pages[1].rows().single().text(R.id.tvScore) == "4 - 0" }
        backend("standin/match/30001", mapOf("home_score" to "5"))
        // A RefreshEvent on the default bus triggers the same reload.
        EventBus.getDefault().post(RefreshEvent())
        waitUntil("reloaded after RefreshEvent") { pages[1].rows().single().text(R.id.tvScore) == "5 - 0" }

        // Opening a live row starts BallInfoActivity with its videoPlayer visible and the anchor's
        // nickname loaded.
        pages[1].rows().single().performClick()
        val room = follow(main, BallInfoActivity::class.java)
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.videoPlayer).visibility)
        waitUntil("the anchor's room") { room.text(R.id.tvNickname) == "Carol" }
        awaitAnswers("the room's answers")
    }

    @Test
    fun liv7_liveScorePushReachesLiveList() {
        // AppInitializer.init runs before the activity starts; the wait below then checks that
        // StandIn.matchSocks is non-empty, which it needs for the push.
        AppInitializer.init(app)
        val main = start(MainActivity::class.java)
        main.click(R.id.tvMainTab3)
        val live = main.liveFrag()
        waitUntil("live list and match socket") { live.dateList != null && StandIn.matchSocks.isNotEmpty() }
        awaitAnswers("list loads done") // showing the tab starts a second load; its answer would undo the push
        // The list is not reloaded here, so the new score, minute and state reach the row only
        // through the socket push. The row is fetched anew on each check because rebinding can
        // replace the views.
        backend("standin/match/30001", mapOf("home_score" to "2", "away_score" to "1", "on_time" to "67"))
        val row = { live.getBallViews()[1].rows().single() }
        waitUntil("pushed score") { row().text(R.id.tvScore) == "2 - 1" }
        assertEquals("67'", row().text(R.id.tvState))
        // The push also reaches the same match on page 0, which lists all sports.
        assertEquals("2 - 1", live.getBallViews()[0].rows().first { it.text(R.id.tvHomeName) == "红队" }.text(R.id.tvScore))
    }

    @Test
    fun liv8_footballScoresByDayHotFilterAndOpen() {
        val main = start(MainActivity::class.java)
        val mfv = main.find<MatchFootView>()
        val tabs = mfv.findViewById<TabLayout>(R.id.tabLayout)
        // Seven day tabs, with tab 3 (today) selected. Its label keeps the date line and replaces
        // the weekday with "今日".
        assertEquals(7, tabs.tabCount)
        assertEquals(3, tabs.selectedTabPosition)
        assertEquals(label(LocalDate.now()).substringBefore('\n') + "\n今日", tabs.getTabAt(3)!!.text.toString())
        val today = todayIds()
        // The expected hot rows are 30001 and 30003, kept only if they fall today and in that
        // order, then mapped to home names.
        val hot = listOf("30001", "30003").filter { it in today }.map { home[it] }
        waitUntil("hot rows") { mfv.homes() == hot }

        // The label shows "热门" while all matches are listed. After switching day, it shows "全部"
        // and the list is back to hot matches, so the day switch restores the hot filter.
        mfv.findViewById<View>(R.id.ivHot).performClick()
        assertEquals(listOf("30001", "30002", "30003").filter { it in today }.map { home[it] }, mfv.homes())
        assertEquals("热门", mfv.findViewById<TextView>(R.id.tvHot).text)

        // Opening a football row starts BallInfoActivity with type "1" and the match id as string
        // extras.
        mfv.rows().first { it.text(R.id.tvHomeName) == "红队" }.performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(BallInfoActivity::class.java.name, open.component!!.className)
        assertEquals("1", open.getStringExtra("type"))
        assertEquals("30001", open.getStringExtra("id"))

        tabs.getTabAt(4)!!.select()
        assertEquals("全部", mfv.findViewById<TextView>(R.id.tvHot).text)
        waitUntil("tomorrow's hot rows") { mfv.homes() == listOf("黄队") }
    }

    @Test
    fun liv9_followToggleThroughSetMatchFollow() {
        // This account is stored as user 1002, the key that follows() reads below.
        loginAs("13800000002")
        val events = ArrayList<MatchFollowEvent>()
        val collector = object {
            @Subscribe
            fun on(e: MatchFollowEvent) {
                events += e
            }
        }
        // The try/finally unregisters the collector even if an assertion fails, so it does not
        // stay on the default bus for later tests.
        EventBus.getDefault().register(collector)
        try {
            val main = start(MainActivity::class.java)
            val mfv = main.find<MatchFootView>()
            val star = { mfv.rows().first { it.text(R.id.tvHomeName) == "红队" }.findViewById<View>(R.id.ivAttention) }
            waitUntil("rows") { mfv.homes().isNotEmpty() }
            assertFalse(star().isSelected)
            star().performClick()
            waitUntil("followed") { star().isSelected }
            assertEquals(mapOf("30001" to 1), follows("1002"))
            // One event per toggle: matchId as a Long, genre 1, state 1 for follow, type "foot".
            assertEquals(listOf<Any>(30001L, 1, 1, "foot"), events.map { listOf(it.matchId, it.genre, it.state, it.type) }.single())
            star().performClick()
            waitUntil("unfollowed") { !star().isSelected }
            // Unfollowing removes the entry from the follows map rather than storing 0. The event
            // carries state 0.
            assertEquals(mapOf<String, Int>(), follows("1002"))
            assertEquals(0, events.last().state)
        } finally {
            EventBus.getDefault().unregister(collector)
        }
    }

    @Test
    fun liv10_liveEventsReachFootballRows() {
        // This user already follows 30001, so its star starts selected.
        loginAs("13800000001")
        AppInitializer.init(app)
        val main = start(MainActivity::class.java)
        val mfv = main.find<MatchFootView>()
        val row = { mfv.rows().first { it.text(R.id.tvHomeName) == "红队" } }
        waitUntil("rows and match socket") { mfv.homes().isNotEmpty() && StandIn.matchSocks.isNotEmpty() }
        awaitAnswers("list loads done")
        assertTrue(row().findViewById<View>(R.id.ivAttention).isSelected)
        // A pushed score of 3, two home yellow cards and minute 78 update the score, status and
        // card count, and select viewBg.
        backend("standin/match/30001", mapOf("home_score" to "3", "home_yellow" to "2", "on_time" to "78"))
        waitUntil("live event") { row().text(R.id.tvVs) == "3:0" && row().text(R.id.tvStatus) == "78'" }
        assertEquals("2", row().text(R.id.tvHomeYellowCard))
        assertTrue(row().findViewById<View>(R.id.viewBg).isSelected)

        EventBus.getDefault().post(LoginEvent(false))
        // Idling the main looper runs work posted by the LoginEvent(false) handling; after it, the
        // follow star is cleared.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(row().findViewById<View>(R.id.ivAttention).isSelected)
    }

    @Test
    fun liv11_followedMatchesPageShowsMixedRows() {
        loginAs("13800000001")
        // The saved token is sent as the Authorization header. The request runs before the screen
        // opens, so the followed page also lists tournament 40001 (genre 2).
        val token = SpHelper.getString(app, "token", "")!!
        val form = FormBody.Builder().add("tournament_id", "40001").add("genre", "2").add("is_follow", "1").build()
        http.newCall(Request.Builder().url(HostConfig.apiHost + "v1/set_match_follow").header("Authorization", token).post(form).build())
            .execute().close()
        val main = start(MainActivity::class.java)
        main.click(R.id.tvMainTab1)
        val list = main.find<RecyclerView> { it.adapter is ScoreAdapter }
        waitUntil("followed matches") { list.rows().size == 2 }
        // The basketball row comes first, the football row second.
        val (basket, foot) = list.rows()
        assertEquals("1:0", foot.text(R.id.tvVs))
        assertEquals("37'", foot.text(R.id.tvStatus))
        assertEquals("角:3-1", foot.text(R.id.tvCorner))
        // Score difference 5 and total 85; the quarter scores are 25, 20, 0, 0 (25 + 20 = 45 for
        // the home side).
        assertEquals("分差:5  总分:85", basket.text(R.id.tvAllScore))
        assertEquals("3.5", basket.text(R.id.tvAwayOdds))
        assertEquals(listOf("25", "20", "0", "0"), listOf(R.id.tvHomeScore1, R.id.tvHomeScore2, R.id.tvHomeScore3, R.id.tvHomeScore4).map { basket.text(it) })
        foot.performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(BallInfoActivity::class.java.name, open.component!!.className)
        assertEquals("1", open.getStringExtra("type"))
        assertEquals("30001", open.getStringExtra("id"))

        main.find<TextView> { it.text.toString() == "设置" && it.isShown }.performClick()
        // Robolectric only records startActivityForResult. The test starts the settings screen
        // itself with the same intent, then hands RESULT_OK back with receiveResult.
        val request = shadowOf(main).nextStartedActivityForResult
        val settings = start(BallSettingAct::class.java, request.intent)
        assertEquals("篮球设置", settings.text(R.id.titleText))
        settings.click(R.id.basketToggle)
        settings.click(R.id.saveText)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        // Once RESULT_OK is delivered, turning basketToggle off hides tvIsHome in the basketball
        // row.
        assertEquals(View.GONE, list.rows()[0].findViewById<View>(R.id.tvIsHome).visibility)
    }

    @Test
    fun liv12_oddsMovementOfOneBookmaker() {
        val room = start(BallInfoActivity::class.java, android.content.Intent(app, BallInfoActivity::class.java).putExtra("type", "1").putExtra("id", "30001"))
        // Tab 2 of the match room holds the odds. Tapping the visible "大小球" text opens the details
        // with matching title and column heads.
        room.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        room.find<TextView> { it.text.toString() == "大小球" && it.isShown }.performClick()
        val odds = follow(room, OddsDetailsActivity::class.java)
        assertEquals("大小变化", odds.text(R.id.tvTitle))
        assertEquals("大球", odds.text(R.id.tvOddsHomeWin))
        assertEquals("小球", odds.text(R.id.tvOddsAwayWin))
        val companies = odds.findViewById<RecyclerView>(R.id.mRecyclerView)
        val rows = odds.findViewById<RecyclerView>(R.id.mRecyclerView2)
        waitUntil("odds rows") { rows.rows().size == 2 && companies.rows().size == 2 }
        assertEquals(listOf("Stand-in Co. A", "Stand-in Co. B"), companies.rows().map { it.text(R.id.tvCompanyName) })
        val first = rows.rows()[0]
        // tvTimes holds a two-digit month-day on one line and hours:minutes on the next.
        assertTrue(first.text(R.id.tvTimes).matches(Regex("\\d\\d-\\d\\d\n\\d\\d:\\d\\d")))
        assertEquals(listOf("0.91", "2.5", "0.97"), listOf(R.id.tvHomeWin, R.id.tvOdds, R.id.tvAwayWin).map { first.text(it) })

        // Choosing the second bookmaker reloads the rows with its values, such as 0.93, and turns
        // its name white.
        companies.rows()[1].performClick()
        waitUntil("second bookmaker") { rows.rows()[0].text(R.id.tvHomeWin) == "0.93" }
        assertEquals(Color.WHITE, companies.rows()[1].findViewById<TextView>(R.id.tvCompanyName).currentTextColor)
        awaitAnswers("room answers")
    }

    @Test
    fun liv13_settingsRoundTripRefreshesScores() {
        val main = start(MainActivity::class.java)
        val mfv = main.find<MatchFootView>()
        // Either spelling is accepted, because the language setting changes in the middle of the
        // test.
        val row = { mfv.rows().first { it.text(R.id.tvHomeName) == "红队" || it.text(R.id.tvHomeName) == "紅隊" } }
        waitUntil("rows") { mfv.homes().isNotEmpty() }
        assertEquals("角:3-1", row().text(R.id.tvCorner))
        main.find<TextView> { it.text.toString() == "设置" }.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // The settings screen is started with request code 1.
        assertEquals(1, request.requestCode)
        val settings = start(BallSettingAct::class.java, request.intent)
        assertEquals("足球设置", settings.text(R.id.titleText))
        settings.click(R.id.cornerToggle)
        settings.click(R.id.rbTradition)
        // Saving writes both SpHelper keys, updates cornerEnable, sets RESULT_OK and finishes the
        // screen.
        settings.click(R.id.saveText)
        assertFalse(SpHelper.getBoolean(app, "match_corner_enable", true))
        assertEquals(1, SpHelper.getInt(app, "match_language", 0))
        assertFalse(cornerEnable)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertTrue(settings.isFinishing)
        // The list keeps its old names until the main screen receives the result. After that,
        // names switch to traditional and the corner text becomes empty.
        assertEquals("红队", row().text(R.id.tvHomeName))
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("紅隊", row().text(R.id.tvHomeName))
        assertEquals("", row().text(R.id.tvCorner))
    }

    @Test
    fun scoreDates_sevenTabsTodayAtIndex3() {
        refreshDateList()
        // Calling it twice must still leave seven entries, so each call replaces the list rather
        // than appending to it.
        refreshDateList()
        val now = LocalDate.now()
        assertEquals(7, dateList.size)
        // day holds year-month-day without zero padding, for today −3 through +3.
        assertEquals((-3L..3L).map { now.plusDays(it).run { "$year-$monthValue-$dayOfMonth" } }, dateList.map { it.day })
        assertEquals(label(now).substringBefore('\n') + "\n今日", dateList[3].date)
        assertEquals(label(now.minusDays(3)), dateList[0].date)
    }

    @Test
    fun liveData_sportSplitKeepsOneEntryPerDate() {
        fun bean(type: String?) = LiveListData.LiveBean().apply { tournament_type = type }
        val data = SingletonLiveData.instance
        repeat(2) {
            // The same update runs twice, yet each date appears once per type, so an update
            // replaces earlier data instead of adding to it.
            data.updateMatches(listOf(
                LiveListData.LiveMatchEntity("3月15日", listOf(bean("1"), bean("2"), bean("3"), bean(null))),
                LiveListData.LiveMatchEntity("3月16日", listOf(bean("1")))
            ))
        }
        for (type in 1..3) assertEquals(listOf("3月15日", "3月16日"), data.getMatchesByType(type)!!.map { it.date })
        // Type 1 gets one bean on each date. Type 2 gets one on the first date. Type 3 gets two on
        // the first date: the "3" bean and the null-typed bean. Those two make up the other count
        // of 2.
        assertEquals(listOf(1, 1), data.getMatchesByType(1)!!.map { it.list.size })
        assertEquals(listOf(1, 0), data.getMatchesByType(2)!!.map { it.list.size })
        assertEquals(listOf(2, 0), data.getMatchesByType(3)!!.map { it.list.size })
        assertEquals(2, data.getOtherTotalCount())
        // Type 0 holds all five beans across both dates.
        assertEquals(5, data.getMatchesByType(0)!!.sumOf { it.list.size })
    }

    @Test
    fun footList_filterOrderAndEmptyDay() {
        val main = start(MainActivity::class.java)
        val mfv = main.find<MatchFootView>()
        waitUntil("rows") { mfv.homes().isNotEmpty() }
        fun ball(id: String, state: Int, time: Int, level: Int, league: Long) = BallEntity().apply {
            tournament_id = id.toLong(); this.state = state; match_time_int = time; this.level = level; league_id = league
            type = 1; home_team_zh = home[id]
        }
        // Balls by state: 30004 is 1, 30002 is 2, 30001 is 0, 30003 is −1. Only 30002 has level 0,
        // and it is the one the hot filter drops.
        val balls = listOf(ball("30001", 0, 5, 1, 501), ball("30002", 2, 9, 0, 502), ball("30003", -1, 1, 1, 501), ball("30004", 1, 3, 1, 501))
        mfv.updateList(balls)
        assertEquals(listOf("黄队", "红队", "蓝队"), mfv.homes())
        matchFilter = FilterType.All
        mfv.onResortRequested()
        // With all matches listed, states 1 and 2 (times 3 and 9) come first, then state 0, then
        // state −1.
        assertEquals(listOf("黄队", "绿队", "红队", "蓝队"), mfv.homes())
        matchFilter = FilterType.Diy
        diyFootList.add(502L)
        // The custom filter keeps only balls whose league is in diyFootList, here league 502,
        // which is 30002 alone.
        mfv.onResortRequested()
        assertEquals(listOf("绿队"), mfv.homes())

        // Tab 0 is three days back, which has no matches, so emptyView shows and no rows are left.
        mfv.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        waitUntil("empty day") { mfv.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        assertEquals(listOf<String>(), mfv.homes())
    }

    @Test
    fun follow_refusedInOddsModeOrWhenLoggedOut() {
        val main = start(MainActivity::class.java)
        val mfv = main.find<MatchFootView>()
        val star = { mfv.rows().first { it.text(R.id.tvHomeName) == "红队" }.findViewById<View>(R.id.ivAttention) }
        waitUntil("rows") { mfv.homes().isNotEmpty() }
        star().performClick()
        // Logged out, the star leads to LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        loginAs("13800000002")
        // With odds shown, a follow is refused with a toast, and nothing is selected or stored for
        // user 1002.
        showOdds = true
        star().performClick()
        assertEquals("无效操作", lastToast())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(star().isSelected)
        assertEquals(mapOf<String, Int>(), follows("1002"))
    }

    @Test
    fun liveFrag_scorePushIgnoredOffTabAndZeroMeansNoChange() {
        val main = start(MainActivity::class.java)
        main.click(R.id.tvMainTab3)
        val live = main.liveFrag()
        waitUntil("live list") { live.dateList != null }
        val row = { live.getBallViews()[1].rows().single() }
        main.click(R.id.tvMainTab0)
        // The list is not on screen, so this push leaves the row at "1 - 0".
        EventBus.getDefault().post(ScoreEvent("""[{"match_id":"30001","home_score":5,"away_score":0,"on_time":"80","state":1}]"""))
        assertEquals("1 - 0", row().text(R.id.tvScore))

        main.click(R.id.tvMainTab3)
        waitUntil("reloaded") { !live.loading }
        // Zero scores, an empty minute and state 0 in a push are taken as no change. The score
        // stays "1 - 0" and the minute "37'".
        EventBus.getDefault().post(ScoreEvent("""[{"match_id":"30001","home_score":0,"away_score":0,"on_time":"","state":0}]"""))
        assertEquals("1 - 0", row().text(R.id.tvScore))
        assertEquals("37'", row().text(R.id.tvState))
    }

    @Test
    fun settings_basketballLayoutAndBackSavesNothing() {
        // Type 1 gives the basketball layout: the corner and card toggles are hidden, and only
        // basketToggle shows.
        val settings = start(BallSettingAct::class.java, android.content.Intent(app, BallSettingAct::class.java).putExtra("type", 1))
        assertEquals("篮球设置", settings.text(R.id.titleText))
        assertEquals(View.GONE, settings.findViewById<View>(R.id.cornerToggle).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.cardToggle).visibility)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.basketToggle).visibility)
        settings.click(R.id.basketToggle)
        // Leaving by backLayout after a toggle sets RESULT_CANCELED and writes neither key; the
        // reads still return their defaults of −1 and true.
        settings.click(R.id.backLayout)
        assertTrue(settings.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).resultCode)
        assertEquals(-1, SpHelper.getInt(app, "match_language", -1))
        assertTrue(SpHelper.getBoolean(app, "match_basket_home_away", true))
    }

    @Test
    fun odds_defaultTypeAndSealedValues() {
        // With no type extra, the screen opens on the handicap view, whose title is "让球变化". A
        // closed price shows "封" on both sides.
        val odds = start(OddsDetailsActivity::class.java, oddsIntent(2L))
        assertEquals("让球变化", odds.text(R.id.tvTitle))
        val rows = odds.findViewById<RecyclerView>(R.id.mRecyclerView2)
        waitUntil("odds rows") { rows.rows().size == 2 }
        assertEquals(listOf("封", "0.5", "封"), listOf(R.id.tvHomeWin, R.id.tvOdds, R.id.tvAwayWin).map { rows.rows()[0].text(it) })
    }

    /**
     * The tournament and match type go in as strings, while the company id goes in as a Long
     * extra.
     */
    private fun oddsIntent(company: Long) = android.content.Intent(app, OddsDetailsActivity::class.java)
        .putExtra("tournamentId", "30001").putExtra("matchType", "1").putExtra("id", company)

    /**
     * Gives month-day without padding, a line break, then the weekday. dayOfWeek.value runs from 1
     * for Monday to 7 for Sunday, so value 3 picks index 2, "三".
     */
    private fun label(d: LocalDate) = "${d.monthValue}-${d.dayOfMonth}\n周" + "一二三四五六日"[d.dayOfWeek.value - 1]

    private fun todayIds(): List<String> {
        val now = LocalDate.now()
        // The day parameter uses the same unpadded form as dateList's day.
        return JSON.parseObject(backend("v1/football_score_list?day=${now.year}-${now.monthValue}-${now.dayOfMonth}"))
            .getJSONArray("data").map { (it as com.alibaba.fastjson.JSONObject).getString("tournament_id") }
    }

    private fun follows(uid: String): Map<String, Int> =
        dump().getJSONObject("users").getJSONObject(uid).getJSONObject("follows").mapValues { it.value as Int }

    /**
     * single() fails unless exactly one LiveFrag is attached.
     */
    private fun MainActivity.liveFrag() = supportFragmentManager.fragments.filterIsInstance<LiveFrag>().single()

    private inline fun <reified T : View> Activity.find(noinline match: (T) -> Boolean = { true }): T =
        window.decorView.all().filterIsInstance<T>().first(match)

    /**
     * Lists this view, then each child's subtree in child order.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())

    /** The rows of the list inside this view, laid out on a phone-sized area the way the screen shows them. */
    private fun View.rows(): List<View> {
        val list = this as? RecyclerView ?: all().filterIsInstance<RecyclerView>().first()
        // An exact measure of 1080×6000 followed by layout makes the RecyclerView create and bind
        // its children without a real screen. Rows that fall past 6000 pixels are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        // Children come in layout order; these are attached views, not adapter positions.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Every row must contain tvHomeName; otherwise text() fails on the missing view.
     */
    private fun View.homes() = rows().map { it.text(R.id.tvHomeName) }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
