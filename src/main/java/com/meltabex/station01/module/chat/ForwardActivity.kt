/*
 * Lets the user choose one or more recent chats and forward one or more stored messages to them.
 * The messages come from the intent, either as one parcelled message or as comma-separated ids
 * looked up through DbDao. Recent chats are read into mData and copied to originalRes, and
 * searching refills mData from that copy. In single-select mode a tap on a row opens the share
 * dialog at once. In multi-select mode taps toggle entries in selectedList, which also backs a
 * horizontal avatar strip, and the option button opens the dialog. Confirming posts the messages
 * and targets as JSON to message/forward and closes the screen on code 200.
 */
package com.meltabex.station01.module.chat

import android.annotation.SuppressLint
import android.app.Dialog
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.display.core.metrics.DensityUtils
import app.attrs.dialog.ShareDialog
import app.attrs.helper.ImageUrls
import com.meltabex.station01.impl.SimpleTextWatcher
import app.attrs.util.AudioPathHelper
import app.shared.common.net.HttpCallback
import com.meltabex.station01.util.SpHelper
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.entity.msg.RecentChatBean
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.MultipleLayout
import okhttp3.FormBody
import org.jetbrains.anko.startActivity

class ForwardActivity : BaseAct() {

    /**
     * Rows the list shows. Search replaces its contents, and clearing the search restores it from
     * originalRes.
     */
    private val mData: ArrayList<RecentChatBean> by lazy { arrayListOf<RecentChatBean>() }
    /**
     * Messages to forward: one message from the "data" extra, or several loaded by id.
     */
    private val shareList: ArrayList<MsgBean> by lazy { arrayListOf<MsgBean>() }
    /**
     * True means a row tap forwards straight away; false means taps toggle selection and
     * checkboxes are shown.
     */
    private var singleSelect: Boolean = true
    private lateinit var adapter: BaseCommentAdapter<RecentChatBean>
    /**
     * Chosen targets. Both adapters share this list, so it is also the backing data of the avatar
     * strip.
     */
    private val selectedList: ArrayList<RecentChatBean> by lazy { arrayListOf<RecentChatBean>() }
    /**
     * Full unfiltered chat list that search filters from.
     */
    private val originalRes by lazy { arrayListOf<RecentChatBean>() }//搜索列表
    private lateinit var selectedAdapter: BaseCommentAdapter<RecentChatBean>
    private lateinit var headView: View
    private var shareDialog: Dialog? = null
    /**
     * Kept as received so the same ids can be handed on to ForwardNewChatActivity.
     */
    private var forwardIds: String? = null//通过聊天记录转发的数据


    override fun getLayoutId(): Int = R.layout.activity_forword

    override fun initData() {

        // A parcelled message in "data" takes precedence over the "forwards" id list.
        var msgBean = intent.getParcelableExtra<MsgBean>("data")
        if (null != msgBean) {
            shareList.add(msgBean)
        } else {
            //聊天记录批量转发
            forwardIds = intent.getStringExtra("forwards")

            // Example: "12,,34" splits into "12", "" and "34". The empty piece is skipped, so
            // idsList is [12, 34].
            val idsList = mutableListOf<String?>()
            forwardIds?.split(",")?.forEach { forwardId ->
                if (forwardId.isNotEmpty() && forwardId != ",") {
                    idsList.add(forwardId)
                }
            }
            // With no usable id the screen closes before any adapter is built, and the return
            // skips the rest of setup.
            if (idsList.isEmpty()) {
                showToast("数据异常")
                finish()
                return
            }
            //根据id查询消息
            shareList.addAll(DbDao.getInstance(applicationContext)?.getMessagesByIds(idsList) ?: mutableListOf())
        }

        // headView is read here, so initView must already have inflated it.
        adapter = object :
            BaseCommentAdapter<RecentChatBean>(
                this,
                R.layout.item_contact,
                mData,
                headView,
            ) {
            @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
            override fun convert(holder: ViewHolder?, bean: RecentChatBean?) {
                // The checkbox is hidden in single mode and disabled, so only the row click
                // changes its state.
                holder!!.getView(R.id.checkbox).visibility = if (singleSelect) View.GONE else View.VISIBLE
                holder.getView(R.id.checkbox).isEnabled = false
                Glide.with(this@ForwardActivity)
                    .asBitmap()
                    .load(ImageUrls.fullUrl(bean!!.avatar))
                    .apply(
                        RequestOptions().circleCrop().placeholder(
                            if (bean.type == "friend") {
                                R.mipmap.icon_default_avatar
                            } else {
                                R.mipmap.icon_default_group_avatar
                            }
                        )
                    )
                    .into(holder.getImageView(R.id.ivAvatar))
                holder.getTextView(R.id.tvName).text = bean.name
                holder.getView(R.id.checkbox).isSelected = bean.isSelected
                holder.itemView.setOnClickListener {
                    if (singleSelect) {
                        // The selection is replaced by the tapped chat, so the dialog shows
                        // exactly one target.
                        selectedList.clear()
                        if (shareList.isEmpty()) {
                            showToast("转发失败")
                            return@setOnClickListener
                        }
                        selectedList.add(bean)
                        showShareDialogWithList()
                    } else {
                        // A second tap on a chosen chat removes it. Otherwise the chat is added,
                        // subject to the limit below.
                        if (selectedList.contains(bean)) {
                            selectedList.remove(bean)
                        } else {
                            // The limit comes from SpHelper with a default of 20. With 20 already
                            // chosen, the 21st tap shows a toast and changes nothing.
                            if (selectedList.size >= SpHelper.getInt(
                                    applicationContext,
                                    "forward_chat_count",
                                    20
                                )
                            ) {
                                showToast("最多选择${SpHelper.getInt(applicationContext, "forward_chat_count", 20)}条")
                                return@setOnClickListener
                            }
                            selectedList.add(bean)
                            // Scrolls the strip to the avatar that was just added.
                            findViewById<RecyclerView>(R.id.recycler_selected).smoothScrollToPosition(selectedList.size - 1)
                        }
                        // The flag flips only after the list has changed, so isSelected keeps
                        // matching membership in selectedList.
                        bean.isSelected = !bean.isSelected
                        holder.getView(R.id.checkbox).isSelected = bean.isSelected
                        // The button shows the count while anything is selected and switches back
                        // to offering single mode when nothing is.
                        if (selectedList.isNotEmpty()) {
                            findViewById<TextView>(R.id.btnOption).text = "发送(${selectedList.size})"
                        } else {
                            findViewById<TextView>(R.id.btnOption).text = "单选"
                        }
                        selectedAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        selectedAdapter =
            object : BaseCommentAdapter<RecentChatBean>(this, R.layout.item_circle_avatar, selectedList) {
                @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
                override fun convert(holder: ViewHolder?, bean: RecentChatBean?) {
                    Glide.with(this@ForwardActivity)
                        .load(ImageUrls.fullUrl(bean!!.avatar))
                        .apply(
                            RequestOptions().circleCrop().placeholder(
                                if (bean.type == "friend") {
                                    R.mipmap.icon_default_avatar
                                } else {
                                    R.mipmap.icon_default_group_avatar
                                }
                            )
                        )
                        .into(holder!!.getImageView(R.id.ivAvatar))
                    // Tapping an avatar in the strip deselects that chat. Both lists are refreshed
                    // so the main row's checkbox clears too.
                    holder.itemView.setOnClickListener {
                        bean.isSelected = false
                        selectedList.remove(bean)
                        selectedAdapter.notifyDataSetChanged()
                        adapter.notifyDataSetChanged()
                        if (selectedList.isNotEmpty()) {
                            findViewById<TextView>(R.id.btnOption).text = "发送(${selectedList.size})"
                        } else {
                            findViewById<TextView>(R.id.btnOption).text = "单选"
                        }
                    }
                }
            }
        findViewById<RecyclerView>(R.id.recycler_selected).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recycler_selected).adapter = selectedAdapter
        // Called after both adapters exist because it fills mData, which the main adapter
        // displays.
        loadRecentChats()
    }

    /**
     * 初始化headView
     */
    override fun initView() {
        // Inflated against the RecyclerView without attaching, so the header gets that parent's
        // layout params.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        headView = LayoutInflater.from(this)
            .inflate(R.layout.head_layout_create_new_chat, findViewById<RecyclerView>(R.id.recyclerView), false)
    }

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun initListener() {
        findViewById<RelativeLayout>(R.id.ll_back).setOnClickListener { finish() }
        // Resets to single mode and clears any selection, then opens the new-chat screen. It
        // passes the message list or the raw ids, matching how this screen was started.
        findViewById<RelativeLayout>(R.id.ll_reply).setOnClickListener {
            singleSelect = true
            findViewById<TextView>(R.id.btnOption).text = "多选"
            mData.forEach {
                it.isSelected = false
            }
            selectedList.clear()
            selectedAdapter.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.recycler_selected).visibility = View.GONE
            adapter.notifyDataSetChanged()
            startActivity<ForwardNewChatActivity>(if (forwardIds.isNullOrEmpty()) {
                "data" to shareList
            } else {
                "forwards" to forwardIds
            })
        }
        // There are three cases. In multi mode with nothing selected, it returns to single mode.
        // In multi mode with a selection, it opens the dialog. In single mode, it enters multi
        // mode with an empty selection and shows the strip.
        findViewById<TextView>(R.id.btnOption).setOnClickListener {
            if (!singleSelect) {
                if(selectedList.isEmpty()) {
                    mData.forEach {
                        it.isSelected = false
                    }
                    singleSelect = true
                    findViewById<TextView>(R.id.btnOption).text = "多选"
                    findViewById<RecyclerView>(R.id.recycler_selected).visibility = View.GONE
                }else{
                    showShareDialogWithList()
                }
            } else {
                findViewById<RecyclerView>(R.id.recycler_selected).visibility = View.VISIBLE
                selectedList.clear()
                selectedAdapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.btnOption).text = "单选"
                singleSelect = !singleSelect
            }
            adapter.notifyDataSetChanged()
        }

        // Filtering runs only on the keyboard's search action with a non-empty field. Returning
        // true consumes the action.
        findViewById<EditText>(R.id.etContent).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!DensityUtils.isEmpty(findViewById<EditText>(R.id.etContent), 0)) {
                    searchChats(findViewById<EditText>(R.id.etContent).text.toString().trim())
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }
        // Typing alone does not filter. Only emptying the field restores the full list and hides
        // the no-result text.
        findViewById<EditText>(R.id.etContent).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                try {

                    findViewById<ImageView>(R.id.iv_clear).visibility = if (s!!.isEmpty()) View.GONE else View.VISIBLE
                    if (s.isEmpty()) {
                        mData.clear()
                        mData.addAll(originalRes)
                        findViewById<TextView>(R.id.tv_search_resultContent).visibility = View.GONE
                        adapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    // 忽略界面刷新异常
                }
            }
        })

        findViewById<ImageView>(R.id.iv_clear).setOnClickListener {
            findViewById<EditText>(R.id.etContent).setText("")
            mData.clear()
            mData.addAll(originalRes)
            findViewById<TextView>(R.id.tv_search_resultContent).visibility = View.GONE
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Pinned chats come first, sorted by topTime descending, followed by unpinned chats in query
     * order. The current user's own entry is left out.
     */
    private fun loadRecentChats() {
        findViewById<MultipleLayout>(R.id.multipleLayout).showLoading()

        DbDao.getInstance(applicationContext)?.queryRecentChats(null)?.let { recentChats ->
            mData.addAll(
                (recentChats.filter {
                    it.id != App.userId
                }.filter {
                    it.is_top == 0
                })
            )
            // Inserting at index 0 puts pinned chats ahead. Example: unpinned A plus pinned B
            // (100) and C (300) gives [C, B, A].
            mData.addAll(
                0,
                recentChats.filter {
                    it.id != App.userId
                }.filter {
                    it.is_top != 0
                }.sortedWith { o1, o2 -> compareByTopTime(o1, o2) })
            // Clears flags left over on the beans, so every row starts unselected.
            mData.forEach { recentChat ->
                recentChat.isSelected = false
            }
            // Snapshot that search and clear restore from. It is taken only when the query
            // returned a list.
            originalRes.addAll(mData)
        }

        findViewById<MultipleLayout>(R.id.multipleLayout).showContent()
    }


    private fun compareByTopTime(r1: RecentChatBean, r2: RecentChatBean): Int {
        // Descending by topTime: for topTime 300 and 100 the result is negative, so the chat pinned at
        // 300 comes first.
        return r2.topTime.compareTo(r1.topTime)
    }

    /**
     * Builds the "to" field: a JSON array of {id, type} in selection order.
     */
    private fun getSelectedIdsJson(): String {
        val list = JSONArray()
        selectedList.forEach {
            list.add((JSONObject().apply {
                this["id"] = it.id
                this["type"] = it.type
            }))
        }
        return list.toJSONString()
    }


    /**
     * Builds the "message" field, with one object per message in shareList order.
     */
    private fun getMessagesJson(): String {
        val list = JSONArray()
        shareList.forEach {
            list.add(JSONObject().apply {
                // For video, voice, img and file messages, a remote URL is sent as is; otherwise
                // localAudioPath is sent. Other types send content unchanged.
                this["content"] = if (it.content_type == "video" || it.content_type == "voice" || it.content_type == "img" || it.content_type == "file") {
                    if (AudioPathHelper.isRemoteUrl(it.content)) it.content else it.localAudioPath
                } else {
                    it.content
                }
                this["content_type"] = it.content_type
                // A null remark is sent as an empty string.
                this["remark"] = it.remark ?: ""
            })
        }
        return list.toJSONString()
    }

    /**
     * The dialog is dismissed on both outcomes. The screen closes only when the response code is
     * 200; any other code shows the server message.
     */
    private fun sendForward(pos: Int) {

        OkClientHelper.post2(
            this,
            "message/forward",
            FormBody.Builder()
                .add("message", getMessagesJson())
                .add("uniqueId", "")
                .add("verify", "")
                .add("to", getSelectedIdsJson())
                .build(),
            BaseResData::class.java,
            object : HttpCallback {
                override fun onFailure(result: Any?) {
                    shareDialog?.dismiss()
                }

                override fun onSuccess(result: Any?) {
                    shareDialog?.dismiss()
                    // The result is cast to BaseResData, the class passed to post2 above.
                    val data = result as BaseResData
                    if (data.code == 200) {
                        finish()
                    } else {
                        showToast(data.msg)
                    }
                }

            }
        )
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun searchChats(query: String) {
        // Case-insensitive substring match over the full list. A name that throws during the match
        // counts as a non-match.
        val filteredList = originalRes.filter {
            try {
                it.name.contains(query, ignoreCase = true)
            } catch (e: Exception) {
                false
            }
        }
        mData.clear()
        mData.addAll(filteredList)
        adapter.notifyDataSetChanged()
        // Shows the no-result text. The query is HTML-escaped before it goes into the formatted
        // string, so its characters display as plain text.
        if (mData.isEmpty()) {
            findViewById<TextView>(R.id.tv_search_resultContent).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_search_resultContent).text = Html.fromHtml(
                String.format(
                    resources.getString(R.string.string_search_empty_user_regex), TextUtils.htmlEncode(query)
                )
            )
        } else findViewById<TextView>(R.id.tv_search_resultContent).visibility = View.GONE
    }

    /**
     * Expects selectedList to be non-empty, since the dialog title reads selectedList[0]. Both
     * callers ensure this: the single-select tap adds first, and btnOption checks for emptiness.
     */
    private fun showShareDialogWithList() {
        // Only a single message is passed as a preview; for several messages null is passed
        // together with the count.
        shareDialog = ShareDialog(this)
            .create(
                if (shareList.size == 1) shareList[0] else null,
                selectedList.map { it.avatar }.toTypedArray(),
                selectedList[0].name,
                shareList.size,
                defaultAvatars = selectedList.map {
                    if (it.type == "friend") {
                        R.mipmap.icon_default_avatar
                    } else {
                        R.mipmap.icon_default_group_avatar
                    }
                }
            ).buildDialog {
                // sendForward runs inside the callback handed to checkBeforeForward along with
                // shareList.
                checkBeforeForward(this@ForwardActivity, shareList) {
                    sendForward(0)
                }
            }
        shareDialog?.show()
    }
}
