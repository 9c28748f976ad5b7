/*
 * Lists pending requests to join the group named by the "gid" extra and lets the user approve them
 * one by one. initData fetches "lists_apply_group/$gid" into applicants, which the adapter shows
 * by reference. Each row's agree button posts gid, uid and agree=1 to "agree_apply_group". On code
 * 200 that applicant is removed locally, so the row disappears without a reload.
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
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.user.BaseUserBean
import com.meltabex.station01.entity.user.FriendsRequestData
import com.meltabex.station01.net.OkClientHelper
import okhttp3.FormBody

class JoinGroupAgreeActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_join_group_agree

    private var gid: String = ""
    /**
     * Shared with the adapter; changed only by the load callback and by a successful approval.
     */
    private val applicants = arrayListOf<BaseUserBean>()
    private lateinit var adapter: BaseCommentAdapter<BaseUserBean>

    override fun initData() {
        gid = intent.getStringExtra("gid").orEmpty()
        adapter = object : BaseCommentAdapter<BaseUserBean>(this, R.layout.item_apply, applicants) {
            override fun convert(holder: ViewHolder, item: BaseUserBean?) {
                Glide.with(this@JoinGroupAgreeActivity).load(ImageUrls.fullUrl(item?.avatar))
                    .apply(RequestOptions().circleCrop().placeholder(R.mipmap.icon_default_avatar).error(R.mipmap.icon_default_avatar))
                    .into(holder.getImageView(R.id.ivAvatar))
                holder.getTextView(R.id.tvName).text = item?.nickname
                // The listener is set on every bind, so a recycled row always acts on the item it
                // currently shows. A null item does nothing.
                holder.getView(R.id.tvAgree).setOnClickListener { item?.let { agree(it) } }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        OkClientHelper.get2(this, "lists_apply_group/$gid", FriendsRequestData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                val res = result as FriendsRequestData
                // A non-200 code keeps whatever list is already shown and just reports the server
                // message.
                if (res.code != 200) {
                    showMessage(res.msg)
                    return
                }
                applicants.clear()
                applicants.addAll(res.data)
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

    private fun agree(user: BaseUserBean) {
        // agree is always "1"; this screen only approves.
        val body = FormBody.Builder().add("gid", gid).add("uid", user.uid).add("agree", "1").build()
        OkClientHelper.post2(this, "agree_apply_group", body, BaseResData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                val res = result as BaseResData
                showMessage(res.msg)
                if (res.code == 200) {
                    // Removes the bean captured from the row, so the list loses exactly the
                    // approved entry before the redraw.
                    applicants.remove(user)
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onFailure(result: Any?) {
                showMessage(ResultParser.parseMessage(result))
            }
        })
    }
}
