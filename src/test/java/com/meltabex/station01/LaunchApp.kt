/*
 * Walks the app as a user would, from a launcher intent through the consent dialog, the main tabs,
 * login, a match room's tabs and a chat list, printing the visible text of each screen instead of
 * asserting. texts and firstShown walk the view tree depth-first and skip hidden subtrees. settle
 * advances the main looper until the HTTP client has no running calls. The steps depend on each
 * other's order: consent before the main screen, login before the followed tab, and the socket's
 * chat history before the conversation row is tapped.
 */
package com.meltabex.station01

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.SplashActivity
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.chat.saerchResult.SearchChatListActivity
import com.meltabex.station01.module.login.LoginActivity
import com.meltabex.station01.net.OkClientHelper
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The README's start command: launches the app as a tap on its icon would and prints what each
 * screen shows. Not a test of a job (surefire skips it unless asked for by name).
 */
class LaunchApp : AppTest() {

    /** Lets pending answers land and the screens lay out. */
    private fun settle() {
        // Each poll runs 50 ms of main-looper work so that answers delivered to the main thread
        // are handled. It stops once the OkHttp dispatcher has no running calls, or fails after 15
        // seconds.
        waitUntil("requests answered", 15000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            OkClientHelper.mClient.dispatcher.runningCallsCount() == 0
        }
        // The extra 200 ms lets results posted after the last call finished bind and lay out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /** The texts of the TextViews the user can see under [view], in layout order. */
    private fun texts(view: View): List<String> = when {
        // Views that are not shown, or whose visible rectangle is empty (for example pager pages
        // off screen), print nothing.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Newlines are flattened and blank texts are dropped, so each label prints as one item.
        view is TextView -> listOfNotNull(view.text?.toString()?.replace('\n', ' ')?.trim()?.ifEmpty { null })
        else -> emptyList()
    }

    private fun show(title: String, view: View) = println("=== $title ===\n  " + texts(view).joinToString(" | "))

    private fun show(title: String, activity: Activity) = show(title, activity.window.decorView)

    /**
     * Returns the first match in child order; hidden subtrees are skipped, but views off screen
     * are not.
     */
    private fun firstShown(view: View, match: (View) -> Boolean): View? = when {
        !view.isShown -> null
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstShown(view.getChildAt(it), match) }
        else -> null
    }

    @Test
    fun launch() {
        val icon = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = start(SplashActivity::class.java, icon)
        // The splash screen shows a consent dialog, and tapping agree lets the splash finish and
        // open the main screen.
        val consent = ShadowDialog.getLatestDialog()
        show("隐私政策", consent.window!!.decorView)
        consent.findViewById<View>(R.id.tvAgree).performClick()
        waitUntil("main screen") { splash.isFinishing }
        val main = follow(splash, MainActivity::class.java)
        settle()
        show("比分 (scores)", main)

        val login = start(LoginActivity::class.java)
        login.type(R.id.etPhone, "13800000001")
        login.type(R.id.etPwd, "123456")
        login.click(R.id.tvLogin)
        waitUntil("logged in as Alice") { login.isFinishing }
        main.click(R.id.tvMainTab1)
        settle()
        show("关注 (followed, Alice)", main)

        // The conversation row tapped at the end only exists once the room socket has filled the
        // local database with recent chats.
        waitUntil("chat history from the room socket") { DbDao.getInstance(app)?.queryRecentChats(null)?.isNotEmpty() == true }
        main.click(R.id.tvMainTab2)
        settle()
        show("我的 (mine)", main)

        main.click(R.id.tvMainTab3)
        settle()
        show("直播 (live)", main)

        // The cast fails if no shown RecyclerView has laid out any rows.
        val list = firstShown(main.window.decorView) { it is RecyclerView && it.childCount > 0 } as RecyclerView
        list.getChildAt(0).performClick()
        val room = follow(main, BallInfoActivity::class.java)
        settle()
        val tabs = room.findViewById<TabLayout>(R.id.tabLayout)
        // Each tab is selected and settled before its content container is printed.
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)!!.select()
            settle()
            show("比赛房间 · " + tabs.getTabAt(i)!!.text, room.findViewById(R.id.flBallContent))
        }

        main.click(R.id.tvMainTab2)
        settle()
        // The row whose text starts with "会话：" opens the chat list; !! fails if no such row is
        // shown.
        firstShown(main.window.decorView) { it is TextView && it.text.startsWith("会话：") }!!.performClick()
        val chat = follow(main, SearchChatListActivity::class.java)
        settle()
        show("会话 (chat)", chat)
    }
}
