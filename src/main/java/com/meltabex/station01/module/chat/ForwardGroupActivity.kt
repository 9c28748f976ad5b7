/*
 * Shows the user's groups so that chat messages can be forwarded to one or more of them. The
 * messages come either from an id list looked up in the local database or from a serialized list
 * in the intent. The group list is loaded from the server, or from the local database when that
 * request fails, and is kept in two lists: one full copy for search and one that is displayed. In
 * single-select mode, tapping a group opens the share dialog at once. In multi-select mode, groups
 * collect in a horizontal strip and the header button sends them, and the dialog's confirm path
 * posts the forward request.
 */
package com.meltabex.station01.module.chat

import android.annotation.SuppressLint
import android.app.Dialog
import android.text.Editable
import android.text.Html
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attrs.ViewIds
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import app.attrs.dialog.ShareDialog
import app.attrs.helper.ImageUrls
import app.attrs.util.AudioPathHelper
import app.shared.common.net.HttpCallback
import app.attrs.utils.ActivityStack
import com.meltabex.station01.util.SpHelper
import com.meltabex.station01.impl.SimpleTextWatcher
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.db.GroupDetailsBean
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.group.GroupListData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.net.OkClientHelper
import app.display.core.metrics.DensityUtils
import okhttp3.FormBody

class ForwardGroupActivity : BaseAct() {

    /**
     * Adapter for the vertical group list; it renders mData and, in multi-select mode, updates
     * selectedList, the header label and the strip.
     */
    private lateinit var adapter: BaseCommentAdapter<GroupDetailsBean>
    /**
     * Adapter for the horizontal strip of chosen groups; it renders selectedList directly, so each
     * change to that list needs a notifyDataSetChanged here.
     */
    private lateinit var selectedAdapter: BaseCommentAdapter<GroupDetailsBean>
    /**
     * Messages to forward; showShareDialog and buildMsgJson read it, and both click paths refuse
     * to forward when it is null or empty.
     */
    private var msgList: List<MsgBean>? = null
    /**
     * Rows currently displayed; replaced by search results or restored from originalRes.
     */
    private val mData by lazy { ArrayList<GroupDetailsBean>() }
    /**
     * Groups chosen as targets; in single-select mode it holds at most the one tapped group.
     */
    private val selectedList by lazy { ArrayList<GroupDetailsBean>() }
    /**
     * Full loaded group list; searching filters from it and clearing the search copies it back
     * into mData.
     */
    private val originalRes by lazy { ArrayList<GroupDetailsBean>() }
    /**
     * True means tapping a row forwards immediately; false means rows toggle in and out of
     * selectedList.
     */
    private var singleSelect = true
    private var forwardIds: String? = null
    private var shareDialog: Dialog? = null

    override fun getLayoutId() = R.layout.activity_forword

    /**
     * Resolves the messages, wires both adapters, then starts the group load with
     * loadOrForward(0).
     */
    override fun initData() {
        forwardIds = intent.getStringExtra("forwards")
        // Without a "forwards" id string, the messages are expected as a serialized ArrayList
        // under "data".
        if (forwardIds.isNullOrEmpty()) {
            msgList = intent.getSerializableExtra("data") as ArrayList<MsgBean>
        } else {
            // Splits the comma list and drops empty pieces, so "3,7," becomes ids "3" and "7" for
            // the database lookup.
            val parts = forwardIds!!.split(",").filter { it.isNotEmpty() && it != "," }
            msgList = DbDao.getInstance(applicationContext)?.getMessagesByIds(parts)
        }

        adapter = object : BaseCommentAdapter<GroupDetailsBean>(
            this@ForwardGroupActivity, R.layout.item_contact, mData
        ) {
            override fun convert(holder: ViewHolder?, bean: GroupDetailsBean?) {
                // The checkbox is disabled, so taps fall through to the row listener; it is only a
                // selection indicator in multi-select mode.
                holder!!.getView(R.id.checkbox).visibility =
                    if (singleSelect) View.GONE else View.VISIBLE
                holder.getView(R.id.checkbox).isEnabled = false

                Glide.with(this@ForwardGroupActivity).asBitmap()
                    .load(ImageUrls.fullUrl(bean!!.avatar))
                    .apply(RequestOptions().placeholder(R.mipmap.icon_default_group_avatar))
                    .into(holder.getImageView(R.id.ivAvatar))

                holder.getTextView(R.id.tvName).text =
                    "${bean.groupname} (${bean.total})"

                holder.getView(R.id.checkbox).isSelected = bean.isSelected

                holder.itemView.setOnClickListener {
                    // Single-select replaces any previous target with this bean and opens the
                    // dialog; the message check comes first, so showShareDialog never sees an
                    // empty selectedList.
                    if (singleSelect) {
                        selectedList.clear()
                        if (msgList.isNullOrEmpty()) {
                            showToast("转发失败")
                            return@setOnClickListener
                        }
                        selectedList.add(bean)
                        showShareDialog()
                    } else {
                        if (selectedList.contains(bean)) {
                            selectedList.remove(bean)
                        } else {
                            // The cap comes from the stored "forward_chat_count" setting,
                            // defaulting to 20; with 20 already chosen, a 21st tap only shows a
                            // toast and leaves every state unchanged.
                            if (selectedList.size >= SpHelper.getInt(applicationContext, "forward_chat_count", 20)) {
                                showToast("最多选择${SpHelper.getInt(applicationContext, "forward_chat_count", 20)}条")
                                return@setOnClickListener
                            }
                            selectedList.add(bean)
                            // Scrolls the strip to the newly appended avatar, which is at index
                            // size - 1.
                            findViewById<RecyclerView>(ViewIds.rvSelected
                            ).smoothScrollToPosition(selectedList.size - 1)
                        }
                        // Removing or adding above is mirrored in bean.isSelected, so the checkbox
                        // and the strip stay consistent.
                        bean.isSelected = !bean.isSelected
                        holder.getView(R.id.checkbox).isSelected = bean.isSelected
                        // The header shows the send count while anything is selected; otherwise it
                        // shows the label that switches back to single-select.
                        if (selectedList.isNotEmpty()) {
                            findViewById<TextView>(ViewIds.tvRight).text = "发送(${selectedList.size})"
                        } else {
                            findViewById<TextView>(ViewIds.tvRight).text = "单选"
                        }
                        selectedAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        findViewById<RecyclerView>(ViewIds.rvGroups).adapter = adapter

        selectedAdapter = object : BaseCommentAdapter<GroupDetailsBean>(
            this@ForwardGroupActivity, R.layout.item_circle_avatar, selectedList
        ) {
            override fun convert(holder: ViewHolder?, bean: GroupDetailsBean?) {
                Glide.with(this@ForwardGroupActivity).load(ImageUrls.fullUrl(bean!!.avatar))
                    .apply(
                        RequestOptions().circleCrop()
                            .placeholder(R.mipmap.icon_default_group_avatar)
                    )
                    .into(holder!!.getImageView(R.id.ivAvatar))
                // Tapping an avatar in the strip deselects that group. Both adapters are refreshed
                // so that the list's checkbox clears too.
                holder.itemView.setOnClickListener {
                    bean.isSelected = false
                    selectedList.remove(bean)
                    selectedAdapter.notifyDataSetChanged()
                    adapter.notifyDataSetChanged()
                    if (selectedList.isNotEmpty()) {
                        findViewById<TextView>(ViewIds.tvRight).text = "发送(${selectedList.size})"
                    } else {
                        findViewById<TextView>(ViewIds.tvRight).text = "单选"
                    }
                }
            }
        }
        // The strip scrolls horizontally; its visibility is switched by the header button.
        findViewById<RecyclerView>(ViewIds.rvSelected).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(ViewIds.rvSelected).adapter = selectedAdapter

        loadOrForward(0)
    }

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun initListener() {
        findViewById<RelativeLayout>(ViewIds.rlBack).setOnClickListener { finish() }
        // The header button has three roles. In single mode it enters multi-select. In multi mode
        // with nothing chosen it returns to single mode. In multi mode with groups chosen it opens
        // the share dialog.
        findViewById<TextView>(ViewIds.tvRight).setOnClickListener {
            if (!singleSelect) {
                // Returning to single mode clears every row's isSelected flag and hides the strip.
                if (selectedList.isEmpty()) {
                    mData.forEach { it.isSelected = false }
                    singleSelect = true
                    findViewById<TextView>(ViewIds.tvRight).text = "多选"
                    findViewById<RecyclerView>(ViewIds.rvSelected).visibility = View.GONE
                } else {
                    if (msgList.isNullOrEmpty()) {
                        showToast("分享失败")
                        return@setOnClickListener
                    }
                    showShareDialog()
                }
            } else {
                // Entering multi-select starts from an empty selection, then flips singleSelect to
                // false.
                findViewById<RecyclerView>(ViewIds.rvSelected).visibility = View.VISIBLE
                selectedList.clear()
                findViewById<TextView>(ViewIds.tvRight).text = "单选"
                selectedAdapter.notifyDataSetChanged()
                singleSelect = !singleSelect
            }
            // Refreshing the group list on every path re-applies checkbox visibility for the new
            // mode.
            adapter.notifyDataSetChanged()
        }

        findViewById<EditText>(ViewIds.etContent
        ).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // A search key press filters and consumes the action only when the DensityUtils
                // check on the field returns false. Otherwise it returns false and leaves default
                // handling in place.
                if (!DensityUtils.isEmpty(findViewById<EditText>(ViewIds.etContent
                    ), 0)
                ) {
                    filterGroups(findViewById<EditText>(ViewIds.etContent
                    ).text.toString().trim())
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        findViewById<EditText>(ViewIds.etContent
        ).addTextChangedListener(object : SimpleTextWatcher() {
            // Shows the clear icon while there is text. Emptying the field restores the full list
            // and hides the empty-result message, without needing a search action.
            override fun afterTextChanged(s: Editable?) {
                try {
                    findViewById<ImageView>(ViewIds.ivClear
                    ).visibility = if (s!!.isEmpty()) View.GONE else View.VISIBLE
                    if (s.isEmpty()) {
                        mData.clear()
                        mData.addAll(originalRes)
                        findViewById<TextView>(ViewIds.tvEmpty
                        ).visibility = View.GONE
                        adapter.notifyDataSetChanged()
                    }
                } catch (_: Exception) {
                }
            }
        })

        // Clears the field and restores the full list directly; the text watcher reacts to the
        // same change as well.
        findViewById<ImageView>(ViewIds.ivClear
        ).setOnClickListener {
            findViewById<EditText>(ViewIds.etContent
            ).setText("")
            mData.clear()
            mData.addAll(originalRes)
            findViewById<TextView>(ViewIds.tvEmpty
            ).visibility = View.GONE
            adapter.notifyDataSetChanged()
        }
    }

    override fun initView() {
        findViewById<RecyclerView>(ViewIds.rvGroups).layoutManager =
            LinearLayoutManager(this)
        findViewById<TextView>(ViewIds.tvTitle).text = "选择群"
        findViewById<RelativeLayout>(ViewIds.rlOption).visibility = View.GONE
    }

    /**
     * 构建选中目标的JSON字符串
     */
    private fun buildSelectedJson(): String {
        val ary = JSONArray()
        // Each selected group becomes one object with its gid as "id" and the fixed type "group";
        // two selected groups yield a two-element array.
        selectedList.forEach {
            val item = JSONObject()
            item["id"] = it.gid
            item["type"] = "group"
            ary.add(item)
        }
        return ary.toJSONString()
    }

    /**
     * 构建转发消息的JSON字符串
     */
    private fun buildMsgJson(): String {
        val ary = JSONArray()
        msgList?.forEach {
            val item = JSONObject()
            // For video, voice, image and file messages, a remote URL in content is sent as is;
            // otherwise the localAudioPath value is sent in its place.
            item["content"] = if (it.content_type == "video" ||
                it.content_type == "voice" ||
                it.content_type == "img" ||
                it.content_type == "file"
            ) {
                if (AudioPathHelper.isRemoteUrl(it.content)) it.content
                else it.localAudioPath
            } else {
                it.content
            }
            item["content_type"] = it.content_type
            // A null remark is sent as an empty string.
            item["remark"] = it.remark ?: ""
            ary.add(item)
        }
        return ary.toJSONString()
    }

    /**
     * Type 0 loads the group list and type 1 posts the forward request; any other value does
     * nothing. Both loads append without clearing, so they rely on being run once.
     */
    private fun loadOrForward(type: Int) {
        if (type == 0) {
            OkClientHelper.get2(this, "lists_group", GroupListData::class.java,
                object : HttpCallback {
                    @SuppressLint("NotifyDataSetChanged")
                    override fun onFailure(result: Any?) {
                        try {
                            // When the server request fails, the groups stored in the local
                            // database are shown instead; exceptions from that lookup are
                            // swallowed.
                            val groups = DbDao.getInstance(applicationContext)?.getAllGroups()
                            if (groups != null) {
                                mData.addAll(groups)
                                originalRes.addAll(groups)
                                adapter.notifyDataSetChanged()
                            }
                        } catch (_: Exception) {
                        }
                    }

                    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
                    override fun onSuccess(result: Any?) {
                        val body = result as GroupListData
                        if (body.data != null) {
                            mData.addAll(body.data!!)
                            // mData is empty before this point, so copying all of mData gives
                            // originalRes exactly the server's groups.
                            this@ForwardGroupActivity.originalRes.addAll(mData)
                            adapter.notifyDataSetChanged()
                        }
                    }
                })
        } else if (type == 1) {
            // The form carries the message array, the target array and empty uniqueId and verify
            // fields.
            OkClientHelper.post2(
                this, "message/forward",
                FormBody.Builder()
                    .add("message", buildMsgJson())
                    .add("uniqueId", "")
                    .add("verify", "")
                    .add("to", buildSelectedJson())
                    .build(),
                BaseResData::class.java,
                object : HttpCallback {
                    // A failed request only closes the dialog; the selection stays so the user can
                    // retry.
                    override fun onFailure(result: Any?) {
                        shareDialog?.dismiss()
                    }

                    override fun onSuccess(result: Any?) {
                        shareDialog?.dismiss()
                        val body = result as BaseResData
                        // Code 200 closes this screen and asks ActivityStack to finish the screens
                        // named "ForwardActivity" and "ForwardNewChatActivity". Any other code
                        // shows the server's msg.
                        if (body.code == 200) {
                            ActivityStack.getInstance()
                                .finishActivity("ForwardActivity")
                            ActivityStack.getInstance()
                                .finishActivity("ForwardNewChatActivity")
                            finish()
                        } else {
                            showToast(body.msg)
                        }
                    }
                }
            )
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun filterGroups(key: String) {
        val filtered = ArrayList<GroupDetailsBean>()
        // Filters the full list rather than the displayed one, so successive searches do not
        // narrow each other.
        for (item in originalRes) {
            var matched = false
            try {
                // The match is a case-insensitive substring test; a group whose name lookup throws
                // is treated as not matching.
                if (item.groupname.contains(key, ignoreCase = true)) {
                    matched = true
                }
            } catch (_: Exception) {
            }
            if (matched) filtered.add(item)
        }
        mData.clear()
        mData.addAll(filtered)
        adapter.notifyDataSetChanged()
        if (mData.isEmpty()) {
            val empty = findViewById<TextView>(ViewIds.tvEmpty
            )
            empty.visibility = View.VISIBLE
            // The empty-result text fills the search key into a string resource and renders it as
            // HTML.
            val template = resources.getString(R.string.string_search_empty_user_regex)
            empty.text = Html.fromHtml(String.format(template, key))
        } else {
            findViewById<TextView>(ViewIds.tvEmpty
            ).visibility = View.GONE
        }
    }

    /**
     * 显示分享确认对话框
     */
    private fun showShareDialog() {
        // A message preview is passed only when exactly one message is forwarded. Callers
        // guarantee that msgList is non-empty and that selectedList has at least one group.
        val sharedMsg = if (msgList!!.size == 1) msgList!![0] else null
        val iconUrls = selectedList.map { it.avatar }.toTypedArray()
        // The dialog is titled with the first selected group's name and shows the avatars of all
        // chosen groups.
        val name = selectedList[0].groupname

        shareDialog = ShareDialog(this@ForwardGroupActivity)
            .create(sharedMsg, iconUrls, name, msgList!!.size, type = "group")
            .buildDialog {
                // The forward request (type 1) is sent only after checkBeforeForward accepts the
                // messages.
                checkBeforeForward(this@ForwardGroupActivity, msgList!!) { loadOrForward(1) }
            }
        // The dialog is kept in shareDialog so that either network callback of loadOrForward(1)
        // can dismiss it.
        shareDialog?.show()
    }
}
