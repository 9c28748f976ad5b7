/*
 * Shows and edits the management settings of one chat group whose id comes from the "gid" intent
 * extra. On every onResume, loadGroupDetail fetches the group from the server and hides owner-only
 * entries for non-owners. It then inserts or refreshes the group row in the local DbDao store and
 * sets the three toggles and the apply_count badge. Tapping a toggle flips its selected state
 * first and then sends the new value through updateGroup, so each request carries the state the
 * user now sees. The other entries open child screens with the same group id, and an OK result
 * from the transfer screen closes this one.
 */
package com.meltabex.station01.module.chat.group

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.attrs.ViewIds
import app.shared.common.net.HttpCallback
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.group.GroupInfoData
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.ToggleLayoutView
import com.meltabex.station01.widget.ViewMoreGroupView
import okhttp3.FormBody
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class GroupManagerActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_group_manager
    /**
     * Set from the server's add_friend value on each successful load and passed to the member-list
     * screen. It is false when add_friend is "on" and true for any other value.
     */
    private var isAllowAdd = false
    /**
     * Click handlers use groupId!!, so they rely on the "gid" extra having been present.
     */
    var groupId: String? = null

    // Views looked up by id, kept after the first lookup
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun initData() {
        groupId = intent.getStringExtra("gid")
    }

    override fun initView() {}

    override fun initListener() {
        (findCachedViewById(ViewIds.rlBack) as RelativeLayout).setOnClickListener { onBackClick(it) }
        (findCachedViewById(ViewIds.tlAgreeJoin) as ToggleLayoutView).setOnClickListener { onAgreeJoinClick(it) }
        (findCachedViewById(ViewIds.vmTransfer) as ViewMoreGroupView).setOnClickListener { onTransferClick(it) }
        (findCachedViewById(ViewIds.vmAllUser) as ViewMoreGroupView).setOnClickListener { onAllUserClick(it) }
        (findCachedViewById(ViewIds.tlAddFriend) as ToggleLayoutView).setOnClickListener { onAddFriendClick(it) }
        (findCachedViewById(ViewIds.tlForbidTalk) as ToggleLayoutView).setOnClickListener { onForbidTalkClick(it) }
        (findCachedViewById(ViewIds.rlJoinApply) as RelativeLayout).setOnClickListener { onJoinAgreeClick(it) }
        (findCachedViewById(ViewIds.vmForbiddenUser) as ViewMoreGroupView).setOnClickListener { onForbiddenUserClick(it) }
    }

    //加载群信息
    fun loadGroupDetail(apply_count: Int) {
        (findCachedViewById(ViewIds.transLayout) as TransLayout).showLoading()
        // Requests detail_group/<groupId>. The loading overlay stays until a callback swaps it for
        // the content or the error state.
        OkClientHelper.get2(
            this,
            "detail_group/${groupId}",
            GroupInfoData::class.java,
            object : HttpCallback {
                override fun onFailure(result: Any?) {
                    (findCachedViewById(ViewIds.transLayout) as TransLayout).showError()
                }

                @SuppressLint("SetTextI18n")
                override fun onSuccess(result: Any?) {
                    (findCachedViewById(ViewIds.transLayout) as TransLayout).showContent()
                    (result as GroupInfoData).data?.let {
                        // Non-owners lose the transfer and all-members entries. Nothing here makes
                        // them visible again, so they stay hidden for the life of this screen.
                        if (!it.isIs_owner) {
                            (findCachedViewById(ViewIds.vmTransfer) as ViewMoreGroupView).visibility = View.GONE
                            (findCachedViewById(ViewIds.vmAllUser) as ViewMoreGroupView).visibility = View.GONE
                        }
                        it.group?.let { group ->
                            val localGroup = DbDao.getInstance(this@GroupManagerActivity.applicationContext)?.queryGroupDetails(group.gid)
                            // When no local row exists yet, the server's group object is tagged
                            // with ownership and manager ids and inserted as is. Otherwise only
                            // selected fields are copied onto the stored row.
                            if (localGroup == null) {
                                //首次
                                DbDao.getInstance(this@GroupManagerActivity.applicationContext)?.apply {
                                    group.setIs_owner(it.isIs_owner)
                                    // Manager ids are stored as one comma-joined string, so
                                    // ["12","34"] becomes "12,34". A null list stores "".
                                    group.managerId = it.supervise_uid?.joinToString(",") ?: ""
                                    insertGroupDetails(group)
                                }
                            } else {
                                if (!TextUtils.isEmpty(localGroup.nearbyNoticeMid)) {
                                    localGroup.nearbyNoticeMid = localGroup.nearbyNoticeMid
                                }
                                // Only these five fields come from the server; every other column
                                // of the stored row keeps its local value.
                                localGroup.avatar = group.avatar
                                localGroup.groupname = group.groupname
                                localGroup.managerId = it.supervise_uid?.joinToString(",") ?: ""
                                localGroup.is_show = group.is_show
                                localGroup.remark = group.remark
                                DbDao.getInstance(this@GroupManagerActivity.applicationContext)?.updateGroupDetails(localGroup)
                            }


                            (findCachedViewById(ViewIds.tlForbidTalk) as ToggleLayoutView).isSelected = group.forbid_talk == 1
                            (findCachedViewById(ViewIds.tlAgreeJoin) as ToggleLayoutView).isSelected = group.agree_join == 1
                            (findCachedViewById(ViewIds.tlAddFriend) as ToggleLayoutView).isSelected = group.add_friend == "on"
                            // add_friend "on" gives isAllowAdd false, while "off" gives true.
                            setAllowAdd(!(group.add_friend == "on"))


                            // The badge shows apply_count as text capped at "99+": 42 shows "42",
                            // 150 shows "99+", and zero or less hides the badge.
                            if (it.group.apply_count > 0) {
                                (findCachedViewById(ViewIds.tvApplyCount) as TextView).visibility = View.VISIBLE
                                (findCachedViewById(ViewIds.tvApplyCount) as TextView).text =
                                    if (it.group.apply_count > 99) "99+" else it.group.apply_count.toString()
                            } else {
                                (findCachedViewById(ViewIds.tvApplyCount) as TextView).visibility = View.GONE
                            }
                        }
                    }

                }
            }
        )
    }

    private fun setAllowAdd(isAllow: Boolean) {
        isAllowAdd = isAllow
    }

    //更新群信息
    fun updateGroup(params: FormBody, type: Int, gid: String? = null) {
        (findCachedViewById(ViewIds.transLayout) as TransLayout).showLoading()
        // Posts the form to update_group. On failure only the loading overlay is cleared.
        OkClientHelper.post2(
            this, "update_group", params, BaseResData::class.java,
            object : HttpCallback {
                override fun onFailure(result: Any?) {
                    (findCachedViewById(ViewIds.transLayout) as TransLayout).showContent()
                }

                override fun onSuccess(result: Any?) {
                    (result as BaseResData).run {
                        // Any code other than 200 shows the server's msg. In every case the
                        // overlay then returns to the content view.
                        if (code != 200) {
                            showMessage(msg)
                        }
                    }
                    (findCachedViewById(ViewIds.transLayout) as TransLayout).showContent()
                }
            }
        )
    }

    private fun onBackClick(view: View) {
        finish()
    }

    //入群是否需要审核
    private fun onAgreeJoinClick(view: View) {
        (findCachedViewById(ViewIds.tlAgreeJoin) as ToggleLayoutView).isSelected =
            !(findCachedViewById(ViewIds.tlAgreeJoin) as ToggleLayoutView).isSelected
        (FormBody.Builder())
            .add("gid", groupId!!)
            .add("agree_join", if (view.isSelected) "1" else "0")
            .build().run {
                // The listener passes the toggle itself as view, so view.isSelected is the already
                // flipped state. Selecting sends agree_join=1 and clearing sends 0.
                updateGroup(this, 2)
            }
    }

    //群转让
    private fun onTransferClick(view: View) {
        // Request code 99 ties this launch to the branch in onActivityResult that closes this
        // screen.
        startActivityForResult<GroupTransferActivity>(
            99,
            "gid" to groupId
        )
    }

    //全体群员
    private fun onAllUserClick(view: View) {
        // Passes isAllowAdd as set by the last successful load; before any load it is false.
        startActivity<GroupAllUserActivity>(
            "gid" to groupId,
            "isAllowAdd" to isAllowAdd
        )
    }

    //允许群内加好友
    private fun onAddFriendClick(view: View) {
        (findCachedViewById(ViewIds.tlAddFriend) as ToggleLayoutView).isSelected =
            !(findCachedViewById(ViewIds.tlAddFriend) as ToggleLayoutView).isSelected
        (FormBody.Builder())
            .add("gid", groupId!!)
            .add("add_friend", if (view.isSelected) "on" else "off")
            .build().run {
                // Same flip-then-send order as the join toggle, but the value is "on" or "off"
                // instead of 1 or 0.
                updateGroup(this, 2)
            }
    }

    //群禁言
    private fun onForbidTalkClick(view: View) {
        (findCachedViewById(ViewIds.tlForbidTalk) as ToggleLayoutView).isSelected =
            !(findCachedViewById(ViewIds.tlForbidTalk) as ToggleLayoutView).isSelected
        (FormBody.Builder())
            .add("gid", groupId!!)
            .add("forbid_talk", if (view.isSelected) "1" else "0")
            .build().run {
                // Selecting the toggle sends forbid_talk=1 and clearing it sends 0.
                updateGroup(this, 0)
            }
    }

    //入群申请
    private fun onJoinAgreeClick(view: View) {
        startActivity<JoinGroupAgreeActivity>("gid" to groupId)
    }

    //禁言用户
    private fun onForbiddenUserClick(view: View) {
        startActivity<GroupForbiddenUserActivity>("gid" to groupId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            99 -> {
                // Only RESULT_OK from the transfer screen closes this one, so a cancelled transfer
                // leaves it open.
                if (resultCode == Activity.RESULT_OK) {
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the toggles and the badge after returning from any
        // child screen.
        loadGroupDetail(0)
    }

    /**
     * Finds a view once and keeps it in viewCache. A null result is not stored, so a missing id is
     * searched again on the next call.
     */
    fun findCachedViewById(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
}
