package com.meltabex.station01

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.shared.common.net.HostConfig
import app.shared.common.util.TimeFormat
import com.alibaba.fastjson.JSON
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.group.GroupAllUserActivity
import com.meltabex.station01.module.chat.group.GroupForbiddenUserActivity
import com.meltabex.station01.module.chat.group.GroupManagerActivity
import com.meltabex.station01.module.chat.group.GroupNoticeDetailsActivity
import com.meltabex.station01.module.chat.group.GroupTransferActivity
import com.meltabex.station01.module.chat.group.JoinGroupAgreeActivity
import com.meltabex.station01.module.contact.UserDetailsActivity
import okhttp3.FormBody
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** GRP-1 … GRP-9 and TAG-8 (a member row opens the user's profile). Alice 1001 owns group 2001. */
class GroupsTest : AppTest() {

    private fun group(gid: String = "2001") = dump().getJSONObject("groups").getJSONObject(gid)

    /** A call as the owner Alice, for seeding state the screen under test only reads. */
    private fun asOwner(path: String, form: Map<String, String>) {
        // Logs in again on every call to get a current owner token, then sends it as the raw
        // Authorization header.
        val token = JSON.parseObject(backend("v1/login", mapOf("phone" to "13800000001", "password" to "123456")))
            .getJSONObject("data").getString("token")
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        http.newCall(Request.Builder().url(HostConfig.apiHost + "v1/" + path).header("Authorization", token).post(body).build())
            .execute().close()
    }

    private fun manager(phone: String = "13800000001"): GroupManagerActivity {
        loginAs(phone)
        val act = start(GroupManagerActivity::class.java, Intent().putExtra("gid", "2001"))
        // The settings screen counts as loaded once the loading view inside transLayout turns
        // GONE.
        waitUntil("group detail") { act.findViewById<View>(R.id.transLayout).findViewWithTag<View>("loading").visibility == View.GONE }
        return act
    }

    private fun members(phone: String = "13800000001"): GroupAllUserActivity {
        loginAs(phone)
        val act = start(GroupAllUserActivity::class.java, Intent().putExtra("gid", "2001").putExtra("isAllowAdd", false))
        waitUntil("members") { rows(act).isNotEmpty() }
        return act
    }

    /**
     * Forces an exact 1080 by 6000 pass so the rows are bound as children. The lists used here fit
     * in that height, so childCount equals the number of shown members.
     */
    private fun RecyclerView.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 6000)
    }

    private fun views(act: Activity) = act.findViewById<RecyclerView>(R.id.rvMembers).laidOut().let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /**
     * Picks the first row with that exact name and throws if no such row is present.
     */
    private fun row(act: Activity, name: String) = views(act).first { it.findViewById<TextView>(R.id.tvName).text == name }

    /** "name/identity" of each member row, top to bottom. */
    private fun rows(act: Activity) =
        views(act).map { it.findViewById<TextView>(R.id.tvName).text.toString() + "/" + it.findViewById<TextView>(R.id.tvIdentity).text }

    /**
     * Long-presses the member's row, asserts the requested item is visible in the resulting
     * dialog, then taps it.
     */
    private fun menu(act: Activity, name: String, item: Int) {
        row(act, name).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(item).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()
    }

    /**
     * Searches by firing the IME search action on the field, just as the keyboard's search key
     * would.
     */
    private fun search(act: Activity, key: String) {
        act.findViewById<EditText>(R.id.etContent).apply { setText(key); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
    }

    @Test
    fun grp1_ownerSeesSettingsAndGroupIsStored() {
        val act = manager()
        assertTrue(act.findViewById<View>(R.id.tlAgreeJoin).isSelected)
        assertTrue(act.findViewById<View>(R.id.tlAddFriend).isSelected)
        assertFalse(act.findViewById<View>(R.id.tlForbidTalk).isSelected)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tvApplyCount).visibility)
        // The badge shows the seeded count of one pending join request.
        assertEquals("1", act.text(R.id.tvApplyCount))
        // The loaded details are also stored locally, where managerId reads 1002.
        assertEquals("1002", DbDao.getInstance(app)!!.queryGroupDetails("2001")!!.managerId)
    }

    @Test
    fun grp2_switchesUpdateTheGroup() {
        val act = manager()
        act.click(R.id.tlForbidTalk)
        waitUntil("forbid_talk on") { group().getIntValue("forbid_talk") == 1 }
        act.click(R.id.tlAgreeJoin)
        waitUntil("agree_join off") { group().getIntValue("agree_join") == 0 }
        act.click(R.id.tlAddFriend)
        waitUntil("add_friend off") { group().getString("add_friend") == "off" }
    }

    @Test
    fun grp3_transferClosesSettings() {
        val act = manager()
        act.click(R.id.vmTransfer)
        val transfer = follow(act, GroupTransferActivity::class.java)
        assertEquals("2001", transfer.intent.getStringExtra("gid"))
        val rv = transfer.findViewById<RecyclerView>(R.id.recyclerView)
        // Three transfer candidates are offered. Picking the first makes 1002 the owner and
        // finishes the transfer screen.
        waitUntil("transfer candidates") { rv.laidOut().childCount == 3 }
        rv.getChildAt(0).performClick()
        waitUntil("transfer done") { transfer.isFinishing }
        assertEquals("1002", group().getString("owner"))
        // Feeds the transfer screen's result back to settings, which finishes in response.
        shadowOf(act).receiveResult(transfer.intent, shadowOf(transfer).resultCode, null)
        assertTrue(act.isFinishing)
    }

    @Test
    fun grp4_joinRequestsAndMutedMembersOpen() {
        // Seeds a 600-second mute of 1006 through the owner so that the muted list has one entry.
        asOwner("forbid_member_group", mapOf("gid" to "2001", "uid" to "1006", "time" to "600"))
        val act = manager()
        act.click(R.id.rlJoinApply)
        val requests = follow(act, JoinGroupAgreeActivity::class.java)
        val rv = requests.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("applicants") { rv.laidOut().childCount == 1 }
        assertEquals("Grace", rv.getChildAt(0).findViewById<TextView>(R.id.tvName).text)
        rv.getChildAt(0).findViewById<View>(R.id.tvAgree).performClick()
        // Agreeing to the single applicant adds 1007 to the group's members.
        waitUntil("Grace joins") { "1007" in group().getJSONArray("members") }
        act.click(R.id.vmForbiddenUser)
        val muted = follow(act, GroupForbiddenUserActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("muted members") { muted.laidOut().childCount == 1 }
        assertEquals("Frank", muted.getChildAt(0).findViewById<TextView>(R.id.tvName).text)
    }

    @Test
    fun grp5_memberListOwnerAdminsFirstAndSearch() {
        val act = members()
        assertEquals("群组成员(4)", act.text(R.id.tvMemberCount))
        // The owner comes first, then admins, then plain members, each row as name and identity.
        assertEquals(listOf("Alice/群主", "Bobby/管理员", "Frankie/", "Carol/"), rows(act))
        assertEquals("30分钟前", row(act, "Carol").findViewById<TextView>(R.id.tvOriginalName).text)
        // Search matches substrings regardless of case: "car" finds Carol, and "bobby" finds
        // Bobby.
        search(act, "car")
        assertEquals(listOf("Carol/"), rows(act))
        search(act, "bobby")
        assertEquals(listOf("Bobby/管理员"), rows(act))
        search(act, "zzz")
        assertEquals(0, rows(act).size)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tvSearchEmpty).visibility)
        // Clearing the search restores all four rows.
        act.click(R.id.ivClear)
        assertEquals(4, rows(act).size)
    }

    @Test
    fun grp6_ownerMakesMemberAdminAndRemovesAdmin() {
        val act = members()
        menu(act, "Carol", R.id.tvSetAdmin)
        waitUntil("admin set") { lastToast() == "成功设置管理员" }
        assertEquals(listOf("Alice/群主", "Bobby/管理员", "Carol/管理员", "Frankie/"), rows(act))
        assertEquals(listOf("1002", "1003"), group().getJSONArray("admins").toJavaList(String::class.java))
        menu(act, "Bobby", R.id.tvDeleteAdmin)
        waitUntil("admin removed") { lastToast() == "取消管理员成功" }
        // Once demoted, that member moves behind the remaining plain member.
        assertEquals(listOf("Alice/群主", "Carol/管理员", "Frankie/", "Bobby/"), rows(act))
    }

    @Test
    fun grp7_ownerMutesAndUnmutesMember() {
        val act = members()
        menu(act, "Frankie", R.id.tvForbidden)
        waitUntil("muted") { lastToast() == "已禁言" }
        assertEquals(Long.MAX_VALUE, group().getJSONObject("mutes").getLongValue("1006"))
        menu(act, "Frankie", R.id.tvCancelForbidden)
        waitUntil("unmuted") { lastToast() == "已解除禁言" }
        assertTrue(group().getJSONObject("mutes").isEmpty())
    }

    @Test
    fun grp8_ownerRemovesMember() {
        val act = members()
        menu(act, "Carol", R.id.tvPutUser)
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("是否将用户踢出群聊", confirm.findViewById<TextView>(R.id.tvMessage).text)
        confirm.findViewById<View>(R.id.tvConfirm).performClick()
        waitUntil("removed") { lastToast() == "已移出群聊" }
        assertEquals(listOf("Alice/群主", "Bobby/管理员", "Frankie/"), rows(act))
        assertFalse("1003" in group().getJSONArray("members"))
        search(act, "Carol")
        assertEquals(0, rows(act).size)
    }

    /**
     * Builds a notice for group 2001 as the "data" extra. timestamp and time are set separately so
     * the fallback between them can be tested.
     */
    private fun notice(from: String, timestamp: Int, time: Int = 0) = Intent().putExtra("data", MsgBean().apply {
        to = "2001"; this.from = from; nickname = "管理员小王"; content = "周六晚8点观赛活动"
        this.timestamp = timestamp; this.time = time
    } as android.os.Parcelable)

    @Test
    fun grp9_noticeShowsSenderAndRole() {
        loginAs()
        val act = start(GroupNoticeDetailsActivity::class.java, notice("1002", 1710500000))
        assertEquals("管理员小王", act.text(R.id.tvNickname))
        assertEquals("周六晚8点观赛活动", act.text(R.id.tvContent))
        assertEquals(TimeFormat.format(1710500000), act.text(R.id.tvTime))
        // The sender's role arrives from a later request, so it is polled for.
        waitUntil("role") { act.text(R.id.tvRole) == "管理员" }
    }

    @Test
    fun tag8_memberRowOpensProfileAndAddsFriend() {
        val owner = manager()
        owner.click(R.id.vmAllUser)
        val list = follow(owner, GroupAllUserActivity::class.java)
        waitUntil("members") { rows(list).isNotEmpty() }
        row(list, "Carol").performClick()
        val carol = shadowOf(list).nextStartedActivity
        assertEquals(UserDetailsActivity::class.java.name, carol.component!!.className)
        assertEquals("1003", carol.getStringExtra("uid"))
        // Opened from the owner's settings, the profile intent has isManager set to true and
        // isAllowAdd set to false.
        assertTrue(carol.getBooleanExtra("isManager", false))
        assertFalse(carol.getBooleanExtra("isAllowAdd", true))

        val admin = members("13800000002")
        row(admin, "Carol").performClick()
        val profile = follow(admin, UserDetailsActivity::class.java)
        waitUntil("profile") { profile.text(R.id.tvNickname) == "Carol" }
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.tvAddFriend).visibility)
        profile.click(R.id.tvAddFriend)
        waitUntil("friend added") { lastToast() == "已添加好友" }
        assertTrue(dump().getJSONObject("users").getJSONObject("1002").getJSONObject("friends").containsKey("1003"))
    }

    @Test
    fun rules_whoMayDoWhat() {
        // An admin: no transfer or member-list rows; no menu on the owner or on another admin; no admin items.
        val bobSettings = manager("13800000002")
        assertEquals(View.GONE, bobSettings.findViewById<View>(R.id.vmTransfer).visibility)
        assertEquals(View.GONE, bobSettings.findViewById<View>(R.id.vmAllUser).visibility)
        // Makes Carol an admin so that the admin viewing the list sees another admin.
        asOwner("add_admin_group", mapOf("gid" to "2001", "uid" to "1003"))
        val bob = members("13800000002")
        // Long-pressing the owner or another admin opens no dialog, so the latest dialog stays the
        // same object.
        val before = ShadowDialog.getLatestDialog()
        row(bob, "Alice").performLongClick()
        row(bob, "Carol").performLongClick()
        assertSame(before, ShadowDialog.getLatestDialog())
        row(bob, "Frankie").performLongClick()
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSetAdmin).visibility)
        // A plain member may open the settings, but the server refuses the switch and says why.
        val frank = manager("13800000006")
        frank.click(R.id.tlForbidTalk)
        waitUntil("refused") { lastToast() == "无权限" }
        assertEquals(0, group().getIntValue("forbid_talk"))
        // The owner's own list: no menu on the owner row; a refused action shows the server's message.
        val alice = members()
        val last = ShadowDialog.getLatestDialog()
        row(alice, "Alice").performLongClick()
        assertSame(last, ShadowDialog.getLatestDialog())
        // Demoting a member who is not an admin passes the screen's check, and the server's
        // refusal message is shown.
        menu(alice, "Frankie", R.id.tvDeleteAdmin)
        waitUntil("not an admin") { lastToast() == "该成员不是管理员" }
    }

    @Test
    fun rules_transferBackKeepsSettingsAndNoticeFallbacks() {
        val act = manager()
        act.click(R.id.vmTransfer)
        val transfer = follow(act, GroupTransferActivity::class.java)
        transfer.click(R.id.ivBack)
        // Leaving transfer with back returns no success result, so settings stays open.
        shadowOf(act).receiveResult(transfer.intent, shadowOf(transfer).resultCode, null)
        assertFalse(act.isFinishing)
        // No pending requests → no badge.
        asOwner("agree_apply_group", mapOf("gid" to "2001", "uid" to "1007", "agree" to "0"))
        val again = manager()
        assertEquals(View.GONE, again.findViewById<View>(R.id.tvApplyCount).visibility)
        // timestamp 0 → the date comes from time; a plain member → "普通".
        val notice = start(GroupNoticeDetailsActivity::class.java, notice("1006", 0, 1710400000))
        assertEquals(TimeFormat.format(1710400000), notice.text(R.id.tvTime))
        waitUntil("role") { notice.text(R.id.tvRole) == "普通" }
    }

    @Test
    fun rules_memberListOfflineErrorThenRetry() {
        loginAs()
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val real = HostConfig.apiHost
        // With no active network and the API host moved elsewhere, the first load fails and the
        // error layout appears.
        cm.setActiveNetworkInfo(null)
        HostConfig.apiHost = "http://127.0.0.1:9/"
        val act = start(GroupAllUserActivity::class.java, Intent().putExtra("gid", "2001"))
        val error = act.findViewById<View>(R.id.transLayout).findViewWithTag<View>("error")
        waitUntil("error layout") { error.visibility == View.VISIBLE }
        HostConfig.apiHost = real
        // The network info stays null, and once the real host is restored the retry loads all four
        // rows and hides the error.
        act.click(R.id.tvRetry)
        waitUntil("reloaded") { rows(act).size == 4 }
        assertEquals(View.GONE, error.visibility)
    }
}
