/*
 * Lists the muted members of the group named by the gid extra and unmutes one when its row is
 * tapped. muted is the adapter's backing list: the first request fills it, and each successful
 * forbidMember call removes one user and redraws.
 */
package com.meltabex.station01.module.chat.group

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.attrs.core.net.ResultParser
import app.attrs.helper.ImageUrls
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import app.shared.common.net.HttpCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.user.BaseUserBean
import com.meltabex.station01.entity.user.FriendsRequestData
import com.meltabex.station01.module.chat.forbidMember
import com.meltabex.station01.net.OkClientHelper

class GroupForbiddenUserActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_group_forbidden_user

    private var gid: String = ""
    private val muted = arrayListOf<BaseUserBean>()
    private lateinit var adapter: BaseCommentAdapter<BaseUserBean>

    override fun initData() {
        gid = intent.getStringExtra("gid").orEmpty()
        adapter = object : BaseCommentAdapter<BaseUserBean>(this, R.layout.item_contact, muted) {
            override fun convert(holder: ViewHolder, item: BaseUserBean?) {
                Glide.with(this@GroupForbiddenUserActivity).load(ImageUrls.fullUrl(item?.avatar))
                    .apply(RequestOptions().circleCrop().placeholder(R.mipmap.icon_default_avatar).error(R.mipmap.icon_default_avatar))
                    .into(holder.getImageView(R.id.ivAvatar))
                // A non-empty remark is shown in place of the nickname.
                holder.getTextView(R.id.tvName).text = if (item?.remark.isNullOrEmpty()) item?.nickname else item?.remark
                holder.getTextView(R.id.tvIdentity).text = "解除禁言"
            }
        }
        // The position indexes muted directly, so the list and the adapter must stay in step.
        adapter.setOnItemClickListener { _, position -> unmute(muted[position]) }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        OkClientHelper.get2(this, "lists_forbidden_group/$gid", FriendsRequestData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                val res = result as FriendsRequestData
                // Any code other than 200 shows the server message and leaves the list unchanged;
                // transport failures show the parsed message instead.
                if (res.code != 200) {
                    showMessage(res.msg)
                    return
                }
                muted.clear()
                muted.addAll(res.data)
                adapter.notifyDataSetChanged()
            }

            override fun onFailure(result: Any?) {
                showMessage(ResultParser.parseMessage(result))
            }
        })
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
    }

    private fun unmute(user: BaseUserBean) {
        forbidMember(this, gid, user.uid, 0) { msg, code ->
            showMessage(msg)
            if (code == 200) {
                muted.remove(user)
                adapter.notifyDataSetChanged()
            }
        }
    }
}
