/*
 * Shows one group notice passed in the "data" extra as a MsgBean. initData fills in the avatar,
 * nickname, content and time, and takes the group id from the message's to field. It then calls
 * loadGroupRole, which fetches the group detail and labels the sender as owner, administrator or
 * ordinary member. The label comes from comparing the message's from and uid with the group's
 * owner and supervisor ids. Closing the screen skips the transition animation.
 */
package com.meltabex.station01.module.chat.group

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.attrs.ViewIds
import app.shared.common.net.HttpCallback
import app.shared.common.util.TimeFormat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseEmptyActivity
import com.meltabex.station01.entity.group.GroupInfoData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.CustomRoundImageView

class GroupNoticeDetailsActivity : BaseEmptyActivity() {
    /**
     * Kept so that loadGroupRole's callback can read the sender ids through getMsg after the
     * request returns.
     */
    private var msg: MsgBean? = null
    override fun getLayoutId() = R.layout.activity_group_notice_details

    // Views looked up by id, kept after the first lookup
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    var groupId: String? = null
    override fun initData() {
        msg = intent.getParcelableExtra<MsgBean>("data")
        msg?.let {
            try {
                // The avatar loads as a bitmap, with the default avatar shown as placeholder until
                // it arrives.
                Glide.with(this).asBitmap().load(it.avatar).apply(
                    RequestOptions.placeholderOf(R.mipmap.icon_default_avatar)
                ).into(findCachedViewById(ViewIds.ivAvatar) as CustomRoundImageView)
                (findCachedViewById(ViewIds.tvNickname) as TextView).text = it.nickname
                (findCachedViewById(ViewIds.tvContent) as TextView).text = it.content
                (findCachedViewById(ViewIds.tvTime) as TextView).text =
                    TimeFormat.format(if (it.timestamp == 0) it.time else it.timestamp)
                // Set last inside the try block, so an exception from any earlier view step is
                // caught and leaves groupId unset.
                groupId = it.to
            } catch (e: Exception) {
            }
        }
        // Called outside the try, so the role lookup runs whether or not the views were filled.
        loadGroupRole(0)
    }


    override fun initView() {

    }

    override fun initListener() {
        (findCachedViewById(ViewIds.rlBack) as RelativeLayout).setOnClickListener { onBackClick(it) }
    }

    //加载群信息
    fun loadGroupRole(type: Int) {
        OkClientHelper.get2(
            this,
            "detail_group/${groupId}",
            GroupInfoData::class.java,
            object : HttpCallback {
                // A failed request leaves the role label as laid out.
                override fun onFailure(result: Any?) {
                }

                override fun onSuccess(result: Any?) {
                    (result as GroupInfoData).data?.let {
                        // The owner check comes first: a match of either from or uid with
                        // owner_uid gives the owner label.
                        it.group?.let { group ->
                            if (group.owner_uid == getMsg()?.from || group.owner_uid == getMsg()?.uid) {
                                (findCachedViewById(ViewIds.tvRole) as TextView).text = "群主"
                                (findCachedViewById(ViewIds.tvRole) as TextView)
                                    .setBackgroundResource(R.drawable.shape_r_4_round_ecc149)
                            } else {
                                // An administrator needs a non-empty supervise_uid that holds from
                                // or uid. For example, from "5" with supervise_uid ["5"] gives the
                                // administrator label.
                                if (!it.supervise_uid.isNullOrEmpty()) {
                                    if (it.supervise_uid.contains(getMsg()?.from)) {
                                        (findCachedViewById(ViewIds.tvRole) as TextView).text = "管理员"
                                        (findCachedViewById(ViewIds.tvRole) as TextView)
                                            .setBackgroundResource(R.drawable.shape_r_4_round_6cd9a3)
                                        // This return ends onSuccess, so the ordinary-member label
                                        // below is not applied over the administrator label.
                                        return
                                    } else if (it.supervise_uid.contains(getMsg()?.uid)) {
                                        (findCachedViewById(ViewIds.tvRole) as TextView).text = "管理员"
                                        (findCachedViewById(ViewIds.tvRole) as TextView)
                                            .setBackgroundResource(R.drawable.shape_r_4_round_6cd9a3)
                                        return
                                    }
                                }
                                (findCachedViewById(ViewIds.tvRole) as TextView).text = "普通"
                                (findCachedViewById(ViewIds.tvRole) as TextView)
                                    .setBackgroundResource(R.drawable.shape_r_4_round_74b3ff)
                            }

                        }

                    }

                }
            })
    }

    private fun getMsg(): MsgBean? {
        return msg
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Passing 0 for both animations closes the screen with no transition animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Finds a view once and keeps it in viewCache. A null result is not stored, so a missing id is
     * looked up again next time.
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
