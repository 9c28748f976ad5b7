/*
 * Picks friends to receive forwarded chat messages and sends the forward request. The messages
 * arrive either as a serialized list in the intent or as comma-separated ids looked up through
 * DbDao. The friend list comes from the server, or from the local database (sorted on a worker
 * thread) when that request fails. mData backs the visible list and is refilled from originalRes
 * when a search is cleared, while selectedList backs the horizontal strip of chosen avatars. In
 * single mode a row tap opens the confirm dialog at once; in multi mode taps toggle selection
 * until the send button opens it, and confirming posts both lists as JSON.
 */
package com.meltabex.station01.module.chat

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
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
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.FriendArraysData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.entity.user.BaseUserBean
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.MultipleLayout
import com.meltabex.station01.widget.SideBar

import app.attrs.ViewIds
import app.shared.common.net.HttpCallback
import app.attrs.helper.ImageUrls
import com.meltabex.station01.impl.SimpleTextWatcher
import app.attrs.util.AudioPathHelper
import app.attrs.utils.ActivityStack
import com.meltabex.station01.util.SpHelper
import app.common.base.util.ScrollToCommentsScroller
import app.station.base.util.ContactComparator
import app.display.core.metrics.DensityUtils
import app.attrs.dialog.ShareDialog
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder

import java.util.Collections

import okhttp3.FormBody

import org.jetbrains.anko.startActivity

/**
 * initView must run before initData, because the contact adapter is built with headView, which
 * initView inflates.
 */
class ForwardNewChatActivity : BaseAct() {
    // 搜索结果
    private val mData: ArrayList<BaseUserBean> by lazy {
        ArrayList()
    }
    // 原始数据
    private val originalRes: ArrayList<BaseUserBean> by lazy {
        ArrayList()
    }
    /**
     * When true, a row tap opens the confirm dialog for that friend alone. When false, taps toggle
     * membership in selectedList.
     */
    private var singleSelect: Boolean = true // 单选还是多选
    /**
     * Backs selectedAdapter directly, so the strip shows friends in the order they were picked.
     * Each bean's isChecked is kept in step with membership.
     */
    private val selectedList: ArrayList<BaseUserBean> by lazy {
        ArrayList()
    }
    private lateinit var selectedAdapter: BaseCommentAdapter<BaseUserBean>
    private lateinit var adapter: BaseCommentAdapter<BaseUserBean>
    /**
     * Held so the forward request can dismiss it once the server replies, on success or failure.
     */
    private var shareDialog: Dialog? = null
    private var forwardIds: String? = null
    private  var msgList: List<MsgBean>? = null
    private lateinit var headView: View
    /**
     * Bound to the main looper, so the delayed sidebar scroll runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun getLayoutId(): Int {
        return R.layout.activity_forword
    }

    override fun initData() {
        forwardIds = intent.getStringExtra("forwards")
        // Without ids, the caller passes the messages themselves under "data". With ids such as
        // "12,,15", the split gives "12", "" and "15", the blank is dropped, and messages 12 and
        // 15 are read from the database.
        if (forwardIds.isNullOrEmpty()) {
            msgList =  intent.getSerializableExtra("data") as ArrayList<MsgBean>
        }  else {
            val list = ArrayList(forwardIds!!.split(",").filter {  it.isNotEmpty() && it != "," })
            msgList = DbDao.getInstance(applicationContext)?.getMessagesByIds(list)
        }
        adapter = object : BaseCommentAdapter<BaseUserBean>(this, R.layout.item_contact, mData, headView) {
            override fun convert(holder: ViewHolder?, bean: BaseUserBean?) {
                // The checkbox shows only in multi mode and is disabled; it just mirrors
                // bean.isChecked through isSelected.
                holder!!.getView(R.id.checkbox).visibility = if (singleSelect) View.GONE else View.VISIBLE
                holder.getView(R.id.checkbox).isEnabled = false
                Glide.with(this@ForwardNewChatActivity).asBitmap()
                    .load(ImageUrls.fullUrl(bean!!.avatar))
                    .apply(RequestOptions().circleCrop().placeholder(R.mipmap.icon_default_avatar))
                    .into(holder.getImageView(R.id.ivAvatar))
                holder.getTextView(R.id.tvName).text = if (TextUtils.isEmpty(bean.remark)) bean.nickname else bean.remark
                holder.getView(R.id.checkbox).isSelected = bean.isChecked
                // A row tagged 0 always shows the divider. Any other row compares its letter with
                // the contact at tag minus one and shows the divider only when they differ: A then
                // B shows it, A then A hides it. A tag that isn't an Int, or an index out of
                // range, lands in the catch and hides the line.
                try {
                    var position = holder.itemView.tag as Int
                    if (position == 0) {
                        holder.getView(R.id.viewTopLine).visibility = View.VISIBLE
                    } else {
                        if (getContacts()[--position].letter != bean.letter) {
                            holder.getView(R.id.viewTopLine).visibility = View.VISIBLE
                        } else {
                            holder.getView(R.id.viewTopLine).visibility = View.GONE
                        }
                    }
                } catch (e: Exception) {
                    holder.getView(R.id.viewTopLine).visibility = View.GONE
                }
                holder.itemView.setOnClickListener {
                    if (singleSelect) {
                        // Single mode replaces the selection with this one friend, so when the
                        // dialog opens the selection holds exactly this entry.
                        getSelectedContacts().clear()
                        // Checked before adding, so an empty message list never reaches
                        // showConfirmDialog, which dereferences msgList.
                        if (msgList.isNullOrEmpty()) {
                            showToast("转发失败")
                            return@setOnClickListener
                        }
                        getSelectedContacts().add(bean)
                        showConfirmDialog()
                    } else {
                        if (getSelectedContacts().contains(bean)) {
                            getSelectedContacts().remove(bean)
                        }  else {
                            // The cap is read from SpHelper key "forward_chat_count", defaulting
                            // to 20 when unset. With 20 already chosen, the 21st tap only shows
                            // the toast and changes nothing.
                            if (getSelectedContacts().size >= SpHelper.getInt(applicationContext, "forward_chat_count", 20)) {
                                showToast("最多选择${SpHelper.getInt(applicationContext, "forward_chat_count", 20)}条")
                                return@setOnClickListener
                            }
                            getSelectedContacts().add(bean)
                            // Scrolls the strip to the avatar just appended at its end.
                            findViewById<RecyclerView>(ViewIds.rvSelected).smoothScrollToPosition(getSelectedContacts().size - 1)
                        }
                        // Flipped after the list update, so isChecked matches membership for both
                        // removal and addition.
                        bean.isChecked = !bean.isChecked
                        holder.getView(R.id.checkbox).isSelected = bean.isChecked
                        // The mode button doubles as the send button. It shows the count, e.g.
                        // 发送(3), while anything is chosen, and falls back to 单选 when the last one
                        // is removed.
                        if (getSelectedContacts().isNotEmpty()) {
                            findViewById<TextView>(ViewIds.tvSelectMode)?.text = "发送(${getSelectedContacts().size})"
                        } else {
                            findViewById<TextView>(ViewIds.tvSelectMode)?.text = "单选"
                        }
                        selectedAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter


        // Uses selectedList itself as its data, so changes made elsewhere only need
        // notifyDataSetChanged.
        selectedAdapter = object : BaseCommentAdapter<BaseUserBean>(this, R.layout.item_circle_avatar, getSelectedContacts()) {

            override fun convert(holder: ViewHolder?, bean: BaseUserBean?) {
                Glide.with(this@ForwardNewChatActivity)
                    .load(ImageUrls.fullUrl(bean!!.avatar))
                    .apply(RequestOptions().circleCrop().placeholder(R.mipmap.icon_default_avatar))
                    .into(holder!!.getImageView(R.id.ivAvatar))
                // Tapping an avatar deselects that friend. Both adapters are refreshed because the
                // contact row's checkbox also reflects isChecked.
                holder.itemView.setOnClickListener {
                    bean.isChecked = false
                    getSelectedContacts().remove(bean)
                    selectedAdapter.notifyDataSetChanged()
                    adapter.notifyDataSetChanged()
                    if (getSelectedContacts().isNotEmpty()) {
                        findViewById<TextView>(ViewIds.tvSelectMode).text = "发送(${getSelectedContacts().size})"
                    } else {
                        findViewById<TextView>(ViewIds.tvSelectMode).text = "单选"
                    }
                }
            }
        }
        findViewById<RecyclerView>(ViewIds.rvSelected).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(ViewIds.rvSelected).adapter = selectedAdapter
        // Type 0 loads the friend list; type 1 is the forward request.
        requestData(0)
    }
    /** 获取联系人 */
    fun getContacts(): ArrayList<BaseUserBean> {
        return mData
    }

    private fun getOriginContacts(): ArrayList<BaseUserBean> {
        return originalRes
    }

    private fun getSelectedContacts(): ArrayList<BaseUserBean> {
        return selectedList
    }

    /**
     * Builds the recipients as e.g. [{"id":uid,"type":"friend"}], with one entry per selected
     * contact in selection order.
     */
    private fun buildToJson(): String {
        val toJsonArray = JSONArray()
        getSelectedContacts().forEach {
            val childJsonObj = JSONObject()
            childJsonObj["id"] = it.uid
            childJsonObj["type"] = "friend"
            toJsonArray.add(childJsonObj)
        }
        return toJsonArray.toJSONString()
    }

    /**
     * Media messages (video, voice, img, file) send their content only when
     * AudioPathHelper.isRemoteUrl accepts it, and otherwise send localAudioPath. Other types send
     * content as is. A null remark becomes an empty string, and a null msgList yields "[]".
     */
    private fun buildMessageJson(): String {
        val messagesArray = JSONArray()
        msgList?.forEach {
            val msgJson = JSONObject()
            if (it.content_type == "video" || it.content_type == "voice" || it.content_type == "img" || it.content_type == "file") {
                msgJson["content"] = if (AudioPathHelper.isRemoteUrl(it.content)) {
                    it.content
                }  else {
                    it.localAudioPath
                }
            } else {
                msgJson["content"] = it.content
            }
            msgJson["content_type"] = it.content_type
            msgJson["remark"] = it.remark ?: ""
            messagesArray.add(msgJson)
        }
        return messagesArray.toJSONString()
    }

    /**
     * Clears mData at once on the calling thread, then sorts on a new thread and appends the
     * sorted list on the UI thread. The lock covers only the clear and the thread start, not the
     * sort.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Synchronized
    fun setContactsAsync(contacts: List<BaseUserBean>) {
        getContacts().clear()
        Thread {
            sortAndLoadContacts(contacts)
        }.start()
    }

    /**
     * 对联系人列表排序后加载
     */
    private fun sortAndLoadContacts(contacts: List<BaseUserBean>) {
        // Collections.sort reorders the passed list in place. Any exception, including one from a
        // list that cannot be modified, is swallowed and nothing is loaded.
        try {
            Collections.sort(contacts, ContactComparator())
            runOnUiThread {
                getContacts().addAll(contacts)
                refreshAdapter()
            }
        } catch (ignored: Exception) {
        }
    }

    /** 刷新列表数据 */
    private fun refreshAdapter() {
        // Skips the copy and refresh if the activity is gone by the time the worker thread posts
        // back.
        if (isDestroyed) return
        // 将排序好的列表放入到原始List
        getOriginContacts().addAll(getContacts())
        adapter.notifyDataSetChanged()
    }

    /**
     * Matches the query against nickname or remark, ignoring case, over the full list; e.g. "an"
     * matches "Ann" and "Dan". The results replace mData. An empty result shows tvSearchEmpty,
     * with the query HTML-escaped before it is formatted into the string resource and parsed by
     * Html.fromHtml.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun filterContacts(query: String) {
        val filteredList = ArrayList<BaseUserBean>()
        getOriginContacts().forEach {
            // A null nickname or remark counts as no match.
            if (try {
                (it.nickname?.contains(query, true) == true) || (it.remark?.contains(query, true) == true)
            } catch (e: Exception) {
                false
            }
            ) {
                filteredList.add(it)
            }
        }
        getContacts().clear()
        getContacts().addAll(filteredList)
        adapter.notifyDataSetChanged()

        if (getContacts().isEmpty()) {
            findViewById<TextView>(ViewIds.tvSearchEmpty).visibility = View.VISIBLE;
            val formatString = String.format(resources.getString(R.string.string_search_empty_user_regex), TextUtils.htmlEncode(query))
            findViewById<TextView>(ViewIds.tvSearchEmpty).text = Html.fromHtml(formatString)
        } else findViewById<TextView>(ViewIds.tvSearchEmpty).visibility = View.GONE
    }

    override fun initView() {
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(this)
        // Inflated against the list for its layout params but not attached; initData hands it to
        // the contact adapter.
        headView = LayoutInflater.from(this).inflate(R.layout.head_layout_create_new_chat, findViewById<RecyclerView>(ViewIds.recyclerView), false);
        headView.findViewById<TextView>(ViewIds.tvHeadTitle).visibility = View.GONE;
        findViewById<TextView>(ViewIds.tvSelectGroup).text = "选择群聊"
        findViewById<TextView>(ViewIds.tvSelectFriend).text = "选择好友"
        findViewById<SideBar>(ViewIds.sideBar).apply {
            // The sidebar shows the touched letter in tvLetter.
            setTextView(this@ForwardNewChatActivity.findViewById(ViewIds.tvLetter))
            visibility = View.VISIBLE
        }
    }

    override fun initListener() {
        findViewById<RelativeLayout>(ViewIds.rlBack).setOnClickListener(::onBackClicked)
        findViewById<RelativeLayout>(ViewIds.rlSelectGroup).setOnClickListener(::resetSelection)
        findViewById<TextView>(ViewIds.tvSelectMode).setOnClickListener(::onSelectButtonClicked)
        findViewById<EditText>(ViewIds.etContent).setOnEditorActionListener(::onSearchEditorAction)
        // Typing does not filter; filtering runs only on the IME search action. Emptying the box
        // hides the clear icon and restores the full list.
        findViewById<EditText>(ViewIds.etContent).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                try {
                    findViewById<ImageView>(ViewIds.ivClear).visibility = if (s!!.isEmpty()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                    if (s.isEmpty()) {
                        getContacts().clear()
                        getContacts().addAll(getOriginContacts())
                        findViewById<TextView>(ViewIds.tvSearchEmpty).visibility = View.GONE;
                        adapter.notifyDataSetChanged()
                    }
                } catch (ignored: Exception) {
                }
            }
        })
        findViewById<ImageView>(ViewIds.ivClear).setOnClickListener(::onClearSearchClicked)
        //侧边栏滚动, 列表跟随移动
        findViewById<SideBar>(ViewIds.sideBar).setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchEvent(s: String?) {
                try {
                    val targetLetter = s
                    if (getContacts().isNotEmpty()) {
                        val targetContact = getContacts().findFirst { it.letter == targetLetter }
                        if (targetContact != null) {
                            // The list index is shifted by one before it is used as a position, so
                            // a first C contact at index 4 scrolls to position 5.
                            val firstMatchIndex = (getContacts().indexOf(targetContact)) + 1;  //描点中的字母
                            findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager?.scrollToPosition(firstMatchIndex)
                        }
                    }
                } catch (ignored: Exception) {
                }
            }

            override fun onUpEvent(s: String?) {
                // After the finger lifts, this waits 100 ms and then scrolls smoothly with
                // ScrollToCommentsScroller to the group's first row.
                handler.postDelayed({
                    try {
                        val targetLetter = s
                        if (getContacts().isNotEmpty()) {
                            val targetContact = getContacts().findFirst { it.letter == targetLetter }
                            if (targetContact != null) {
                                val firstMatchIndex = getContacts().indexOf(targetContact) + 1 //描点中的字母
                                val smoothScroller: RecyclerView.SmoothScroller = ScrollToCommentsScroller(this@ForwardNewChatActivity)
                                smoothScroller.targetPosition = firstMatchIndex
                                findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager?.startSmoothScroll(smoothScroller)
                            }
                        }
                    } catch (ignored: Exception) {
                    }
                }, 100)
            }
        })
    }

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    fun requestData(type: Int) {
        when (type) {
            0 -> {
                // On success the server list is appended as given, without sorting. On failure the
                // contacts come from the database through loadContacts.
                OkClientHelper.get2(this@ForwardNewChatActivity, "get_friend_list", FriendArraysData::class.java, object : HttpCallback {
                    override fun onSuccess(t: Any?) {
                        val result = t as FriendArraysData
                        result.data?.let {
                            getContacts().addAll(it.list)
                            getOriginContacts().addAll(getContacts())
                            adapter.notifyDataSetChanged()
                        }
                    }

                    override fun onFailure(reason: Any?) {
                        loadContacts()
                    }
                })
            }
            1 -> {
                // The form sends the messages and the recipients as JSON strings, plus empty
                // uniqueId and verify fields.
                val builder = FormBody.Builder()
                builder.add("message", buildMessageJson())
                builder.add("uniqueId", "")
                builder.add("verify", "")
                builder.add("to", buildToJson())
                OkClientHelper.post2(this@ForwardNewChatActivity, "message/forward", builder.build(), BaseResData::class.java, object : HttpCallback {
                    override fun onSuccess(t: Any?) {
                        shareDialog?.dismiss()
                        val result = t as BaseResData
                        // Code 200 closes the activity registered as "ForwardActivity" in
                        // ActivityStack as well as this one. Any other code shows the server's msg
                        // and leaves the selection in place.
                        if (result.code == 200) {
                            ActivityStack.getInstance().finishActivity("ForwardActivity")
                            finish()
                        }  else {
                            showToast(result.msg)
                        }
                    }

                    override fun onFailure(reason: Any?) {
                        shareDialog?.dismiss()
                    }
                })
            }
        }
    }

    /**
     * Clears every stored friend's isChecked before sorting. The content view is shown even when
     * the database read throws.
     */
    private fun loadContacts() {
        try {
            DbDao.getInstance(this@ForwardNewChatActivity)?.getFriends()?.apply {
                forEach { it.isChecked = false }
                setContactsAsync(this)
            }
        } catch (ignored: Exception) {
        }
        findViewById<MultipleLayout>(ViewIds.multipleLayout).showContent()
    }

    /**
     * Needs a non-empty selection and a non-null msgList; both callers check msgList and make sure
     * a friend is selected first. A single message is previewed through shareMsg, while for
     * several only the count is passed. The nickname shown is the first selected friend's.
     */
    fun showConfirmDialog() {
        shareDialog = ShareDialog(this@ForwardNewChatActivity).create(
                shareMsg = if (msgList?.size == 1) msgList!![0] else null,
                multipleShareDataImgList = getSelectedContacts().map { it.avatar }.toTypedArray(),
                nickname = getSelectedContacts()[0].nickname,
                multipleShareDataCount = msgList!!.size,
                type = "friend"
            ).buildDialog(::onShareConfirmed)
        shareDialog?.show()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * Resets to single mode and clears all selection, then opens ForwardGroupActivity. The
     * messages are handed on under the same extra key this activity received them with.
     */
    private fun resetSelection(view: View) {
        singleSelect = true
        findViewById<TextView>(ViewIds.tvSelectMode).text = "多选"
        getOriginContacts().forEach { it.isChecked = false }
        getSelectedContacts().clear()
        selectedAdapter.notifyDataSetChanged()
        findViewById<RecyclerView>(ViewIds.rvSelected).visibility = View.GONE;
        adapter.notifyDataSetChanged()
        val extras = if (forwardIds.isNullOrEmpty()) {
            hashMapOf("data" to msgList)
        } else {
            hashMapOf("forwards" to forwardIds)
        }
        startActivity<ForwardGroupActivity>(*extras.toList().toTypedArray())
    }

    /**
     * The mode button has three roles. In single mode it switches to multi and shows the strip. In
     * multi mode with nothing chosen it switches back, and with a selection it opens the confirm
     * dialog.
     */
    private fun onSelectButtonClicked(view: View) {
        if (!singleSelect) {
            if (getSelectedContacts().isEmpty()) {
                getContacts().forEach { it.isChecked = false }
                singleSelect = true
                findViewById<TextView>(ViewIds.tvSelectMode).text = "多选"
                findViewById<RecyclerView>(ViewIds.rvSelected).visibility = View.GONE
            } else {
                if (msgList.isNullOrEmpty()) {
                    showToast("分享失败")
                    return
                } else showConfirmDialog()
            }
        } else {
            findViewById<RecyclerView>(ViewIds.rvSelected).visibility = View.VISIBLE
            getSelectedContacts().clear()
            selectedAdapter.notifyDataSetChanged()
            findViewById<TextView>(ViewIds.tvSelectMode).text = "单选"
            singleSelect = !singleSelect
        }
        // Rebinds every row so checkbox visibility follows the new mode.
        adapter.notifyDataSetChanged()
    }

    private fun onSearchEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // The action is consumed only when the box holds text.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (!DensityUtils.isEmpty(findViewById(ViewIds.etContent), 0)) {
                filterContacts(findViewById<EditText>(ViewIds.etContent).text.toString().trim())
                return true
            }
        }
        return false
    }

    /**
     * setText("") also fires afterTextChanged, which restores the list; the steps below do the
     * same directly.
     */
    private fun onClearSearchClicked(view: View) {
        findViewById<EditText>(ViewIds.etContent).setText("")
        getContacts().clear()
        getContacts().addAll(getOriginContacts())
        findViewById<TextView>(ViewIds.tvSearchEmpty).visibility = View.GONE;
        adapter.notifyDataSetChanged()
    }

    /**
     * requestData(1) is handed to checkBeforeForward as the block to run with the current
     * messages.
     */
    private fun onShareConfirmed(view: View) {
        checkBeforeForward(this@ForwardNewChatActivity, msgList!!) {
            requestData(1)
        }
    }


}
