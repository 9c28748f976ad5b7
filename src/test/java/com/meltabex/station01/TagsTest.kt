/*
 * Robolectric tests for the tag screens: the tag list, creating tags, deleting tags in manage
 * mode, the detail page with its member picker, the send history, and the friend picker's search,
 * letter bar and group import. Each test logs in through the AppTest base class and starts or
 * follows an activity. It then reads RecyclerView rows as plain strings, so one assertEquals can
 * check a whole list. Server state is checked through dump(), and UI text through toasts and
 * TextViews.
 */
package com.meltabex.station01

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.station.common.event.TagEvent
import com.meltabex.station01.module.contact.tag.CreateTagActivity
import com.meltabex.station01.module.contact.tag.TagActivity
import com.meltabex.station01.module.contact.tag.TagDetailAct
import com.meltabex.station01.module.contact.tag.TagSendHistoryActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** TAG-1 … TAG-7 (TAG-8 is in GroupsTest). Alice 1001 holds tags 3001 Family [Bob] and 3002 Work [Frank, Carol]. */
class TagsTest : AppTest() {

    /**
     * The default phone is Alice's account. Other phones open the same screen for other users,
     * such as one with no tags.
     */
    private fun tags(phone: String = "13800000001"): TagActivity {
        loginAs(phone)
        val act = start(TagActivity::class.java)
        // The wait also ends when the "empty" placeholder inside multipleLayout shows, so a user
        // with no tags does not hang here.
        waitUntil("tag list") { rows(act).isNotEmpty() || act.findViewById<View>(R.id.multipleLayout).findViewWithTag<View>("empty").visibility == View.VISIBLE }
        return act
    }

    /**
     * Each uid in the comma-separated "uids" extra starts out ticked. When uids is null the extra
     * is left out entirely. The wait needs at least one friend row, so the logged-in user must
     * have friends.
     */
    private fun picker(uids: String? = null): CreateTagActivity {
        loginAs()
        val act = start(CreateTagActivity::class.java, Intent().apply { if (uids != null) putExtra("uids", uids) })
        waitUntil("friends") { rows(act).isNotEmpty() }
        return act
    }

    /**
     * A RecyclerView creates no children until it is measured and laid out. This forces an exact
     * 1080-pixel width and the given height, then returns every child it bound. The 6000-pixel
     * default fits the whole list, while height 1 binds only the top row.
     */
    private fun views(act: Activity, id: Int = R.id.recyclerView, height: Int = 6000): List<View> = act.findViewById<RecyclerView>(id).run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, height)
        (0 until childCount).map { getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Tag rows as "title (count) users", or friend rows as "name" / "name✓" when ticked. */
    private fun rows(act: Activity, id: Int = R.id.recyclerView): List<String> = views(act, id).map {
        // Tag rows join name, count and summary, giving "Family (1) Bob". A tag with no members
        // gives "title (0) " with a trailing space. Friend rows get "✓" only when the checkbox
        // view is selected.
        if (act is TagActivity) "${it.text(R.id.tvTagName)} ${it.text(R.id.tvTagCount)} ${it.text(R.id.tvTagSummary)}"
        else it.text(R.id.tvName) + if (it.findViewById<View>(R.id.checkbox)?.isSelected == true) "✓" else ""
    }

    /**
     * Clicks the first row whose string starts with prefix, so "Carol" matches both "Carol" and
     * "Carol✓". No match throws NoSuchElementException. Each views call lays the list out again
     * before the rows are read.
     */
    private fun tap(act: Activity, prefix: String, id: Int = R.id.recyclerView) =
        views(act, id).first { rows(act, id)[views(act, id).indexOf(it)].startsWith(prefix) }.performClick()

    private fun search(act: Activity, key: String) {
        // The search runs on the IME search action, so the text is set first and the action is
        // fired on the field directly.
        act.findViewById<EditText>(R.id.etContent).apply { setText(key); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
    }

    private fun dialogClick(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /**
     * Reads tag titles from the dump()'s "tags" object, so deletes are checked on the server and
     * not just on screen.
     */
    private fun tagTitles() = dump().getJSONObject("tags").values.map { (it as Map<*, *>)["title"] }

    @Test
    fun tag1_listShowsTagsAndSearches() {
        val act = tags()
        // Member names in a summary are joined with "、", in the order shown: Frank before Carol.
        assertEquals(listOf("Family (1) Bob", "Work (2) Frank、Carol"), rows(act))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ivSendHistory).visibility)
        search(act, "carol")
        assertEquals(listOf("Work (2) Frank、Carol"), rows(act))
        search(act, "zz")
        assertEquals(0, rows(act).size)
        // An empty search result shows a message quoting the search key.
        assertEquals("没有找到“zz”相关标签", act.text(R.id.tv_search_resultContent))
        act.click(R.id.iv_clear)
        // Clearing the search brings back both tags.
        assertEquals(2, rows(act).size)
    }

    @Test
    fun tag2_createTagThroughInputDialog() {
        val act = tags()
        act.click(R.id.llCreateTag)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etInput).setText("周末踢球")
        dialogClick(R.id.tvConfirm)
        // The new tag arrives only after a reload, so the test waits for a third row before
        // reading it.
        waitUntil("reloaded") { rows(act).size == 3 }
        assertEquals("标签已创建", lastToast())
        assertEquals("周末踢球 (0) ", rows(act)[2])
    }

    @Test
    fun tag3_deleteTagsInManageMode() {
        val act = tags()
        act.click(R.id.llManageTag)
        assertEquals("管理标签", act.text(R.id.tvTitle))
        act.click(R.id.tvDelete)
        // Delete with nothing selected only shows a toast.
        assertEquals("请选择要删除的标签", lastToast())
        tap(act, "Family")
        tap(act, "Work")
        // The delete button counts the selected tags.
        assertEquals("删除(2)", act.text(R.id.tvDelete))
        act.click(R.id.tvDelete)
        dialogClick(R.id.tvConfirm)
        // Once both tags are deleted, the empty view appears, manage mode ends and the delete
        // button is hidden.
        waitUntil("empty view") { act.findViewById<View>(R.id.multipleLayout).findViewWithTag<View>("empty").visibility == View.VISIBLE }
        assertEquals("好友标签", act.text(R.id.tvTitle))
        assertEquals(View.GONE, act.findViewById<View>(R.id.tvDelete).visibility)
        assertTrue(tagTitles().isEmpty())
        // Clearing the search after the delete still shows no rows, so the deleted tags do not
        // come back.
        act.click(R.id.iv_clear)
        assertEquals(0, rows(act).size)
    }

    @Test
    fun tag4_tagDetailEditsMembersAndDeletesThroughEvents() {
        val act = tags()
        tap(act, "Family")
        // Family's id, 3001, travels to the detail page as the "id" extra.
        val detail = follow(act, TagDetailAct::class.java)
        assertEquals("3001", detail.intent.getStringExtra("id"))
        waitUntil("detail") { detail.text(R.id.tvTitle) == "Family(1)" }
        detail.click(R.id.tvEdit)
        val picker = follow(detail, CreateTagActivity::class.java)
        // Opened from the detail page, the picker ticks the tag's current member. That member
        // shows as "Bobby" here, but as "Bob" in the tag summary.
        waitUntil("friends") { rows(picker) == listOf("Bobby✓", "Carol", "Frank") }
        tap(picker, "Carol")
        picker.click(R.id.tvConfirm)
        // Robolectric does not hand a finished activity's result back on its own, so the picker's
        // result code and intent are delivered to the detail page by hand.
        shadowOf(detail).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Both the list and the detail page update with no further action in the test: Carol joins
        // the summary and the count becomes 2.
        waitUntil("list follows the edit") { rows(act).firstOrNull() == "Family (2) Bob、Carol" }
        waitUntil("detail follows the edit") { detail.text(R.id.tvTitle) == "Family(2)" }
        detail.click(R.id.tvDelete)
        // Deleting from the detail page removes Family from the list, finishes the detail page and
        // leaves only Work on the server.
        waitUntil("list follows the delete") { rows(act) == listOf("Work (2) Frank、Carol") }
        assertTrue(detail.isFinishing)
        assertEquals(listOf("Work"), tagTitles())
    }

    @Test
    fun tag5_sendHistoryOpens() {
        val act = tags()
        act.click(R.id.ivSendHistory)
        val history = follow(act, TagSendHistoryActivity::class.java)
        // Two history entries. The first joins its tag names with "、" and carries the message
        // text.
        waitUntil("history") { views(history).size == 2 }
        assertEquals("Family、Work", views(history)[0].text(R.id.tvTagName))
        assertEquals("新年快乐", views(history)[0].text(R.id.tvContent))
    }

    @Test
    fun tag6_pickFriendsSearchJumpAndReturnChoice() {
        val act = picker("1002,1006")
        // Uids 1002 and 1006 tick Bobby and Frank, and the confirm button counts the two ticks.
        assertEquals(listOf("Bobby✓", "Carol", "Frank✓"), rows(act))
        assertEquals("确定(2)", act.text(R.id.tvConfirm))
        tap(act, "Carol")
        assertEquals("确定(3)", act.text(R.id.tvConfirm))
        search(act, "car")
        // A search filters the rows but keeps each friend's tick.
        assertEquals(listOf("Carol✓"), rows(act))
        act.click(R.id.iv_clear)
        act.click(R.id.tvConfirm)
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        // The result uses the "uid" extra, not "uids". It lists all three ticked ids, comma-joined
        // in the order 1002, 1003, 1006.
        assertEquals("1002,1003,1006", shadowOf(act).resultIntent.getStringExtra("uid"))
        assertTrue(act.isFinishing)
    }

    @Test
    fun tag7_importFriendsFromGroups() {
        val act = picker()
        act.click(R.id.tvFromGroup)
        waitUntil("group panel") { act.findViewById<View>(R.id.groupLayout).visibility == View.VISIBLE }
        act.click(R.id.tvGroupConfirm)
        assertEquals("请先选择群聊", lastToast())
        // Group rows are read through tvName in rowGroup, like friend rows. The group panel's
        // confirm button counts the chosen groups.
        tap(act, "Stand-in Group B", R.id.rvGroup)
        assertEquals("确定(1)", act.text(R.id.tvGroupConfirm))
        act.click(R.id.tvGroupConfirm)
        waitUntil("imported") { lastToast() == "从群聊导入成功" }
        // Importing from that group ticks only Carol and hides the panel.
        assertEquals(listOf("Bobby", "Carol✓", "Frank"), rows(act))
        assertEquals("确定(1)", act.text(R.id.tvConfirm))
        assertEquals(View.GONE, act.findViewById<View>(R.id.groupLayout).visibility)
    }

    @Test
    fun rules_emptyTagsDuplicateUnknownEventLetterJumpBackNoGroups() {
        // No tags: the empty view, and neither list nor history icon.
        val bob = tags("13800000002")
        // User 13800000002 has no tags, so both the list container and the history icon are GONE.
        assertEquals(View.GONE, bob.findViewById<View>(R.id.rlTagList).visibility)
        assertEquals(View.GONE, bob.findViewById<View>(R.id.ivSendHistory).visibility)
        // An existing title is refused; a delete event for an unknown id changes nothing.
        val act = tags()
        act.click(R.id.llCreateTag)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etInput).setText("Family")
        dialogClick(R.id.tvConfirm)
        // A title that already exists is refused with a toast, and no row is added.
        waitUntil("refused") { lastToast() == "标签已存在" }
        // A delete event for id 999, which matches no tag, leaves both rows in place.
        EventBus.getDefault().post(TagEvent("delete", "999"))
        assertEquals(2, rows(act).size)
        // The picker: a touched letter jumps to its first friend; back leaves without a result.
        val picker = picker()
        // The side bar is laid out by hand at 40×270 pixels, so the touch at y 55 falls on the
        // letter F, which tvLetter then shows.
        val bar = picker.findViewById<View>(R.id.sideBar).apply { measure(0, 0); layout(0, 0, 40, 270) }
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 55f, 0))
        assertEquals("F", picker.text(R.id.tvLetter))
        // With height 1 only the top row is bound, so this checks which friend the jump scrolled
        // to the top.
        assertEquals("Frank", views(picker, height = 1).first().text(R.id.tvName))
        picker.click(R.id.ivBack)
        assertTrue(picker.isFinishing)
        // Leaving through back finishes the picker with no result intent.
        assertNull(shadowOf(picker).resultIntent)
        // A user in no group gets a message instead of the group panel.
        loginAs("13800000004")
        // User 13800000004 has no groups. The picker is started directly because picker() would
        // log in as the default user and wait for friend rows.
        start(CreateTagActivity::class.java).click(R.id.tvFromGroup)
        waitUntil("no groups") { lastToast() == "该用户没有群聊" }
    }
}
