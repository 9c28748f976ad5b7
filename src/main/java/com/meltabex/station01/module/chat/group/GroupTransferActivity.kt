/*
 * Lists the members of the group named by the "gid" extra, leaving out the signed-in user, and
 * hands the group to whichever member is tapped. initData builds the adapter over members, then
 * fetches "lists_member_group/$gid". The callback refills that same list and notifies the adapter,
 * so members is the state shared between loading, display and clicks. A tap posts gid and the
 * member's uid to "transfer_group". On code 200 the screen returns RESULT_OK and closes; any other
 * code only shows the server message.
 */
package com.meltabex.station01.module.chat.group

import android.app.Activity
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
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.group.AllGroupUserData
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.net.OkClientHelper
import okhttp3.FormBody

class GroupTransferActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_group_transfer

    /**
     * Empty when the extra is missing. The same value goes into the list path and the transfer
     * form.
     */
    private var gid: String = ""
    /**
     * Handed to the adapter by reference and refilled in place, so notifyDataSetChanged is enough
     * to redraw and click positions index straight into it.
     */
    private val members = arrayListOf<ExtUserBean>()
    private lateinit var adapter: BaseCommentAdapter<ExtUserBean>

    override fun initData() {
        gid = intent.getStringExtra("gid").orEmpty()
        adapter = object : BaseCommentAdapter<ExtUserBean>(this, R.layout.item_contact, members) {
            override fun convert(holder: ViewHolder, item: ExtUserBean?) {
                Glide.with(this@GroupTransferActivity).load(ImageUrls.fullUrl(item?.avatar))
                    .apply(RequestOptions().circleCrop().placeholder(R.mipmap.icon_default_avatar).error(R.mipmap.icon_default_avatar))
                    .into(holder.getImageView(R.id.ivAvatar))
                // The first non-null of name, remarks and nickname is shown. An empty but non-null
                // name still wins, because only null falls through; for example, name null and
                // remarks "A" shows "A".
                holder.getTextView(R.id.tvName).text = item?.name ?: item?.remarks ?: item?.nickname
            }
        }
        // The position is valid for members because the adapter draws exactly that list.
        adapter.setOnItemClickListener { _, position -> transfer(members[position].uid) }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        OkClientHelper.get2(this, "lists_member_group/$gid", AllGroupUserData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                members.clear()
                // The response code is not checked here; a null data or lists gives an empty list.
                // Dropping the entry whose uid equals App.userId keeps the current user from
                // choosing themselves.
                members.addAll((result as AllGroupUserData).data?.lists.orEmpty().filter { it.uid != App.userId })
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

    /**
     * Asks the server to transfer group gid to uid; the result decides whether the screen closes.
     */
    private fun transfer(uid: String) {
        val body = FormBody.Builder().add("gid", gid).add("uid", uid).build()
        OkClientHelper.post2(this, "transfer_group", body, BaseResData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                val res = result as BaseResData
                showMessage(res.msg)
                // The message is shown either way, but only code 200 closes the screen.
                if (res.code == 200) {
                    // RESULT_OK lets the starting screen know the group changed hands.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            override fun onFailure(result: Any?) {
                showMessage(ResultParser.parseMessage(result))
            }
        })
    }
}
