/*
 * Shows the members of the contact tag given by the "id" extra and lets the user edit or delete
 * the tag. loadDetail fetches "tag/detail", sets the title with a member count and refills
 * members. Edit opens CreateTagActivity with request code 1 and the current uids. On RESULT_OK,
 * onActivityResult passes the returned "uid" string to setUsers, which posts it, broadcasts
 * TagEvent "refresh" and reloads. deleteTag broadcasts TagEvent "delete" and closes.
 */
package com.meltabex.station01.module.contact.tag

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attrs.core.net.ResultParser
import app.attrs.helper.ImageUrls
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import app.shared.common.net.HttpCallback
import app.station.common.event.TagEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.TagDetailData
import com.meltabex.station01.entity.user.BaseUserBean
import com.meltabex.station01.net.OkClientHelper
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivityForResult

class TagDetailAct : BaseAct() {
    override fun getLayoutId() = R.layout.activity_tag_detail

    /**
     * Empty when the extra is missing; used as tag_id in every request and in both events.
     */
    private var tagId: String = ""
    /**
     * Shared by the adapter, the title count and the edit button, which reads the uids from it.
     */
    private val members = arrayListOf<BaseUserBean>()
    private lateinit var adapter: BaseCommentAdapter<BaseUserBean>

    override fun initData() {
        tagId = intent.getStringExtra("id").orEmpty()
        adapter = object : BaseCommentAdapter<BaseUserBean>(this, R.layout.item_contact, members) {
            override fun convert(holder: ViewHolder, item: BaseUserBean?) {
                Glide.with(this@TagDetailAct).load(ImageUrls.fullUrl(item?.avatar))
                    .apply(RequestOptions().circleCrop().placeholder(R.mipmap.icon_default_avatar).error(R.mipmap.icon_default_avatar))
                    .into(holder.getImageView(R.id.ivAvatar))
                // A null or empty remark falls back to nickname.
                holder.getTextView(R.id.tvName).text = if (item?.remark.isNullOrEmpty()) item?.nickname else item?.remark
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        loadDetail()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvEdit).setOnClickListener {
            // Joins the member uids with commas, so members 3 and 7 give "3,7" and no members give
            // "". Request code 1 is the one onActivityResult checks.
            startActivityForResult<CreateTagActivity>(1, "uids" to members.joinToString(",") { it.uid })
        }
        findViewById<TextView>(R.id.tvDelete).setOnClickListener { deleteTag() }
    }

    private fun loadDetail() {
        OkClientHelper.get2(this, "tag/detail?tag_id=$tagId", TagDetailData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                val res = result as TagDetailData
                val tag = res.data
                if (res.code != 200 || tag == null) {
                    showMessage(res.msg)
                    return
                }
                // For example, title "Family" with 3 users gives "Family(3)"; a null title gives
                // "(3)".
                findViewById<TextView>(R.id.tvTitle).text = "${tag.title.orEmpty()}(${tag.users.size})"
                members.clear()
                members.addAll(tag.users)
                adapter.notifyDataSetChanged()
            }

            override fun onFailure(result: Any?) {
                showMessage(ResultParser.parseMessage(result))
            }
        })
    }

    /**
     * Posts the uid string from the edit screen unchanged as the tag's new member list.
     */
    private fun setUsers(uids: String) {
        val body = FormBody.Builder().add("tag_id", tagId).add("uids", uids).build()
        OkClientHelper.post2(this, "tag/set_users", body, BaseResData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                val res = result as BaseResData
                if (res.code == 200) {
                    // Other screens hear of the change through the "refresh" event. This screen
                    // then reloads from the server instead of trusting the sent list.
                    EventBus.getDefault().post(TagEvent("refresh", tagId))
                    loadDetail()
                } else {
                    showMessage(res.msg)
                }
            }

            override fun onFailure(result: Any?) {
                showMessage(ResultParser.parseMessage(result))
            }
        })
    }

    private fun deleteTag() {
        OkClientHelper.post2(this, "tag/delete", FormBody.Builder().add("tag_id", tagId).build(), BaseResData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                val res = result as BaseResData
                if (res.code == 200) {
                    // Listeners get the "delete" event before the screen closes; no message is
                    // shown on success.
                    EventBus.getDefault().post(TagEvent("delete", tagId))
                    finish()
                } else {
                    showMessage(res.msg)
                }
            }

            override fun onFailure(result: Any?) {
                showMessage(ResultParser.parseMessage(result))
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 1 with RESULT_OK triggers an update, so a cancelled edit leaves the tag
        // alone. A missing "uid" extra is still posted, as "".
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setUsers(data?.getStringExtra("uid").orEmpty())
        }
    }
}
