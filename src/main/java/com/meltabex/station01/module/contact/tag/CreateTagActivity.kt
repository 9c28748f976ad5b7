/*
 * Lets the user pick friends for a tag and returns the checked uids, joined by commas, as the
 * "uid" extra of an OK result. initData reads the preselected "uids" extra, builds the contact
 * adapter and calls loadData, whose friend-list response fills both originalRes, the full set, and
 * _list, the rows the adapter shows. A search replaces _list with a filtered subset of
 * originalRes, and clearing the field restores it. Both lists hold the same bean objects, so
 * checks made while a search is showing are kept. The group panel loads the group list once, then
 * marks as checked the friends returned for the checked groups.
 */
package com.meltabex.station01.module.contact.tag

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.GroupDetailsBean
import com.meltabex.station01.entity.FriendArraysData
import com.meltabex.station01.entity.group.GroupListData
import com.meltabex.station01.entity.user.BaseUserBean
import com.meltabex.station01.entity.user.FriendsRequestData
import com.meltabex.station01.module.isAndroidNougatOrLater
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.MultipleLayout
import com.meltabex.station01.widget.SideBar
import app.attrs.ViewIds
import com.app.base.widget.SectionDecoration
import com.meltabex.station01.impl.SimpleTextWatcher
import app.shared.common.net.HttpCallback
import app.attrs.core.net.ResultParser
import app.common.base.util.ScrollToCommentsScroller
import com.app.base.util.TimeUtils
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import app.display.core.metrics.DensityUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 创建标签
 */
class CreateTagActivity : BaseAct() {

    /**
     * Backing list of _adapter, holding either all of originalRes or a search subset of the same
     * objects; section headers and the side bar look up letters here.
     */
    private val _list: ArrayList<BaseUserBean> by lazy { ArrayList() }

    /**
     * Full friend list, filled once by the default branch of loadData; counts and getUids read
     * this list so that checked users hidden by a search still count.
     */
    private val originalRes: ArrayList<BaseUserBean> by lazy { ArrayList() }
    private lateinit var _adapter: BaseCommentAdapter<BaseUserBean>

    /**
     * Null when the "uids" extra is absent; otherwise the uids that start checked.
     */
    private var selectedUids: List<String>? = null

    /**
     *  为 add 时，已选中的用户不可再选
     */
    private var mode: String? = null
    /**
     * Filled by loadData(3); the isSelected flags here feed getSelectedGids and the group confirm
     * count.
     */
    private val _groupList: ArrayList<GroupDetailsBean> by lazy { ArrayList() }
    /**
     * Built on the first tap of tvFromGroup, before loadData(3) can run, because that request's
     * onSuccess calls notifyDataSetChanged on it.
     */
    private lateinit var _groupAdapter: BaseCommentAdapter<GroupDetailsBean>
    override fun getLayoutId(): Int {
        return R.layout.activity_create_tag
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        // Empty pieces are dropped, so "a,,b," gives [a, b].
        selectedUids =
            intent.getStringExtra("uids")?.split(",")?.filter { it.isNotEmpty() }

        // With two preselected uids the button is highlighted and reads the confirm string plus
        // "(2)"; with none it shows the plain string and is not selected.
        findViewById<TextView>(ViewIds.tvConfirm).isSelected = !(selectedUids.isNullOrEmpty())
        val countSuffix = if (selectedUids.isNullOrEmpty()) "" else "(${selectedUids?.size})"
        findViewById<TextView>(ViewIds.tvConfirm).text = getString(R.string.string_confirm) + countSuffix
        _adapter = object : BaseCommentAdapter<BaseUserBean>(this, R.layout.item_contact, _list) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: ViewHolder?, item: BaseUserBean?) {
                holder!!.getView(R.id.checkbox).visibility = View.VISIBLE
                holder.getView(R.id.checkbox).isSelected = item?.isChecked ?: false
                holder.getView(R.id.tvOriginalName).visibility = View.VISIBLE
                Glide.with(this@CreateTagActivity).asBitmap()
                    .load(item!!.avatar)
                    .apply(
                        RequestOptions().circleCrop().placeholder(R.mipmap.icon_default_avatar)
                            .error(R.mipmap.icon_default_avatar)
                    )
                    .into(holder.getImageView(R.id.ivAvatar))
                // Offline users show the time since logout; dividing the millisecond clock by 1000
                // gives seconds, so now 1,000,600 minus logout_timestamp 1,000,000 passes 600 to
                // TimeUtils.format.
                holder.getTextView(R.id.tvOriginalName).text =
                    if (item.state == "online") "在线" else TimeUtils.format(System.currentTimeMillis() / 1000 - item.logout_timestamp)
                holder.getView(R.id.viewLayer).visibility =
                    if (item.state == "online") View.GONE else View.VISIBLE
                holder.getView(R.id.viewOnline).isSelected = item.state != "online"
                holder.getView(R.id.viewOnline).visibility = View.VISIBLE
                // A non-empty remark is shown instead of the nickname.
                holder.getTextView(R.id.tvName).text =
                    if (TextUtils.isEmpty(item.remark)) item.nickname else item.remark

                // In "add" mode a user already in selectedUids gets a disabled row, so its click
                // listener does not fire and its check cannot change; in any other mode, or with
                // no uids, every row is enabled.
                holder.itemView.isEnabled =
                    if (!(mode == "add") || selectedUids == null) true else !selectedUids!!.contains(
                        item.uid
                    )
                // Disabled rows are dimmed to half opacity; the else branch resets alpha because
                // holders are reused for other items.
                if (!holder.itemView.isEnabled) {
                    holder.getView(R.id.checkbox).alpha = 0.5f
                    holder.getView(R.id.cardLayout).alpha = 0.5f
                    holder.getView(R.id.tvName).alpha = 0.5f

                } else {
                    holder.getView(R.id.checkbox).alpha = 1f
                    holder.getView(R.id.cardLayout).alpha = 1f
                    holder.getView(R.id.tvName).alpha = 1f
                }
                // Toggling the bean also changes the same object in originalRes, which
                // getSelectedUserCountSuffix counts.
                holder.itemView.setOnClickListener {
                    item.isChecked = !item.isChecked
                    holder.getView(R.id.checkbox).isSelected = item.isChecked

                    findViewById<TextView>(ViewIds.tvConfirm).text =
                        getString(R.string.string_confirm) + getSelectedUserCountSuffix()

                    // The text differs from the plain confirm string only when the suffix is
                    // non-empty, that is when at least one user is checked.
                    findViewById<TextView>(ViewIds.tvConfirm).isSelected =
                        findViewById<TextView>(ViewIds.tvConfirm).text != getString(R.string.string_confirm)

                }
            }
        }
        // Headers use the letter of the row at each position; an index outside _list throws, is
        // caught and gives null.
        val headerDecoration = object : SectionDecoration(this) {
            override fun getHeaderText(position: Int): String? {
                return try {
                    _list[position].letter
                } catch (e: Exception) {
                    null
                }
            }
        }
        headerDecoration.setHeaderColor(ContextCompat.getColor(this, R.color.color_new_bg))
        findViewById<RecyclerView>(ViewIds.recyclerView).addItemDecoration(headerDecoration)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = _adapter
        // Default type loads the friend list.
        loadData()
    }

    @SuppressLint("SetTextI18n")
    override fun initListener() {
        findViewById<ImageView>(ViewIds.ivBack).setOnClickListener { finish() }
        // Clearing restores every friend, keeping their checks, and hides the empty-result
        // message.
        findViewById<ImageView>(ViewIds.ivClear).setOnClickListener {
            findViewById<EditText>(ViewIds.etContent).setText("")
            _list.clear()
            _list.addAll(originalRes)
            findViewById<TextView>(ViewIds.tvEmpty).visibility = View.GONE
            _adapter.notifyDataSetChanged()
        }

        // Searches only on the keyboard's search action and when DensityUtils.isEmpty reports the
        // field as not empty; returning true consumes the action, false leaves the default
        // handling.
        findViewById<EditText>(ViewIds.etContent).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !DensityUtils.isEmpty(
                    findViewById(ViewIds.etContent), 0
                )
            ) {
                val searchKeyword = findViewById<EditText>(ViewIds.etContent).text.toString().trim()
                // 执行搜索操作
                searchUsers(searchKeyword)

                true
            } else false
        }

        // Deleting the text by hand also restores the full list, as the clear button does, and the
        // clear icon is visible only while there is text.
        findViewById<EditText>(ViewIds.etContent).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                try {
                    findViewById<ImageView>(ViewIds.ivClear).visibility =
                        if (editable!!.isEmpty()) View.GONE else View.VISIBLE
                    if (editable.isEmpty()) {
                        _list.clear()
                        _list.addAll(originalRes)
                        findViewById<TextView>(ViewIds.tvEmpty).visibility = View.GONE
                        _adapter.notifyDataSetChanged()
                    }
                } catch (_: Exception) {
                }

            }
        })

        // Groups are fetched only while _groupList is empty, and loadData(3) opens the panel
        // itself on success; otherwise the cached groups are shown again.
        findViewById<TextView>(ViewIds.tvFromGroup).setOnClickListener {
            if (!::_groupAdapter.isInitialized) initGroupAdapter()
            if (_groupList.isEmpty()) loadData(3) else {
                findViewById<View>(ViewIds.groupLayout).visibility = View.VISIBLE
                _groupAdapter.notifyDataSetChanged()
            }
        }

        // Result is the comma-joined uids of every checked user in originalRes, or an empty string
        // when none is checked.
        findViewById<TextView>(ViewIds.tvConfirm).setOnClickListener {
            val intent = Intent().apply {
                putExtra("uid", getUids())
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // Cancel hides the panel and unchecks every group.
        findViewById<TextView>(ViewIds.tvGroupCancel).setOnClickListener {
            findViewById<View>(ViewIds.groupLayout).visibility = View.GONE
            _groupList.forEach { it.isSelected = false }
        }
        // At least one group must be checked before the friends are imported.
        findViewById<TextView>(ViewIds.tvGroupConfirm).setOnClickListener {
            val ids = getSelectedGids()
            if (ids.isEmpty()) {
                showToast("请先选择群聊")
                return@setOnClickListener
            }
            // loadData(2) builds the URL from getSelectedGids() immediately, so clearing the checks on the
            // next line does not change the request.
            loadData(2)
            _groupList.forEach { it.isSelected = false }
        }
        findViewById<SideBar>(ViewIds.sideBar).setOnTouchingLetterChangedListener(object :
            SideBar.OnTouchingLetterChangedListener {
            // While the finger moves, the list jumps at once to the first user whose letter
            // matches; with no match the list does not move.
            override fun onTouchEvent(s: String?) {
                try {
                    if (_list.isNotEmpty()) {
                        val targetUser = _list.firstOrNull { it.letter == s }
                        if (targetUser != null) {
                            val scrollPosition = _list.indexOf(targetUser)
                            val layoutManager =
                                findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager // 获取 LayoutManager
                            if (layoutManager != null)
                                layoutManager.scrollToPosition(scrollPosition)
                        }
                    }
                } catch (_: Exception) {
                }

            }

            // When the finger lifts, after a 100 ms delay, the list smooth-scrolls to the same
            // first-matching position.
            override fun onUpEvent(s: String?) {
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(100)
                    launch(Dispatchers.Main) {
                        try {
                            if (_list.isNotEmpty()) {
                                val targetUser = _list.firstOrNull { it.letter == s }
                                if (targetUser != null) {
                                    val scrollPosition = _list.indexOf(targetUser)

                                    // 使用 SmoothScroller 进行平滑滚动
                                    val smoothScroller = ScrollToCommentsScroller(this@CreateTagActivity)
                                    // The smooth scroll targets the first user
                                    // with the touched letter.
                                    smoothScroller.targetPosition = scrollPosition
                                    val layoutManager =
                                        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager
                                    if (layoutManager != null) {
                                        layoutManager.startSmoothScroll(smoothScroller)
                                    }
                                }
                            }
                        } catch (_: Exception) {
                        }

                    }
                }
            }
        })
    }

    override fun initView() {
        // The side bar shows the touched letter in tvLetter.
        findViewById<SideBar>(ViewIds.sideBar).setTextView(findViewById(ViewIds.tvLetter))
    }

    /**
     * Checked groups with gids g1 and g3 give "g1,g3".
     */
    private fun getSelectedGids() =
        _groupList.filter { it.isSelected }.joinToString(",") { it.gid }

    /**
     * Gives "" when no group is checked and "(n)" otherwise, e.g. "(2)" for two.
     */
    private fun getSelectedGroupCountSuffix(): String {
        val selectedList = _groupList.filter { it.isSelected }

        if (selectedList.isEmpty())
            return ""

        return "(${selectedList.size})"
    }

    /**
     * Counts over originalRes, not _list, so three checked users give "(3)" even when a search
     * hides some of them.
     */
    private fun getSelectedUserCountSuffix(): String {
        val selectedList = originalRes.filter { it.isChecked }

        if (selectedList.isEmpty())
            return ""

        return "(${selectedList.size})"
    }

    private fun getUids() =
        originalRes.filter { it.isChecked }.joinToString(",") { it.uid }

    /**
     * Group rows toggle isSelected on the bean, and each tap rewrites the group confirm label with
     * the current count.
     */
    private fun initGroupAdapter() {
        _groupAdapter = object : BaseCommentAdapter<GroupDetailsBean>(
            this,
            R.layout.item_group_details,
            _groupList
        ) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: ViewHolder?, item: GroupDetailsBean?) {
                Glide.with(this@CreateTagActivity).load(item!!.avatar)
                    .apply(
                        RequestOptions()
                            .placeholder(R.mipmap.icon_default_group_avatar)
                            .error(R.mipmap.icon_default_group_avatar)
                    )
                    .into(holder!!.getImageView(R.id.ivGroupAvatar))
                holder.getTextView(R.id.tvName).text = item.groupname
                holder.getView(R.id.checkImg).visibility = View.VISIBLE
                holder.getView(R.id.checkImg).isSelected = item.isSelected
                holder.itemView.setOnClickListener {
                    item.isSelected = !item.isSelected
                    holder.getView(R.id.checkImg).isSelected = item.isSelected

                    findViewById<TextView>(ViewIds.tvGroupConfirm).text =
                        getString(R.string.string_confirm) + getSelectedGroupCountSuffix()
                }
            }
        }
        findViewById<RecyclerView>(ViewIds.rvGroup).adapter = _groupAdapter
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun searchUsers(query: String) {
        // Case-insensitive substring match on nickname or remark; a null field counts as no match,
        // so the query "an" matches a nickname "Anna".
        val filteredList = originalRes.filter { user ->
            try {
                user.nickname?.contains(query, ignoreCase = true) == true ||
                        user.remark?.contains(query, ignoreCase = true) == true ||
                        user.remark?.contains(query, ignoreCase = true) == true
            } catch (e: Exception) {
                false
            }
        }
        // _list is replaced in place because the adapter holds this same list.
        _list.clear()
        _list.addAll(filteredList)
        _adapter.notifyDataSetChanged()

        // No matches shows the search-empty string with the query formatted in, parsed as HTML;
        // FROM_HTML_MODE_LEGACY is passed only on Nougat or later.
        if (_list.isEmpty()) {
            findViewById<TextView>(ViewIds.tvEmpty).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tvEmpty).text =
                if (isAndroidNougatOrLater()) Html.fromHtml(String.format(
                    resources.getString(R.string.string_search_empty_user),
                    query
                ), Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(String.format(
                    resources.getString(R.string.string_search_empty_user),
                    query
                ))
        } else {
            findViewById<TextView>(ViewIds.tvEmpty).visibility = View.GONE
        }
    }

    /**
     * type picks the request. 2 imports friends from the checked groups, 3 loads the group
     * list, and any other value loads the friend list.
     */
    private fun loadData(type: Int = 0) {
        when (type) {
            2 -> {
                findViewById<MultipleLayout>(ViewIds.multipleLayout).showLoading()
                // The gids query string is built from the group checks at call time.
                OkClientHelper.get2(
                    this,
                    "tag/choose_friend_list?gids=${getSelectedGids()}",
                    FriendsRequestData::class.java,
                    object : HttpCallback {
                        override fun onFailure(result: Any?) {
                            showToast(ResultParser.parseMessage(result))
                            findViewById<MultipleLayout>(ViewIds.multipleLayout).showContent()
                        }

                        @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
                        override fun onSuccess(result: Any?) {
                            // A code of 200 counts as success; any other code shows the server
                            // message.
                            if ((result as FriendsRequestData).code == 200) {
                                if (!result.data.isNullOrEmpty()) {
                                    // Only unchecked rows in _list are updated, so existing checks
                                    // stay; users hidden by a search are not in _list and keep
                                    // their state.
                                    val selectedUserIds = result.data.map { it.uid }
                                    _list.filter { !it.isChecked }
                                        .forEach { it.isChecked = selectedUserIds.contains(it.uid) }
                                    findViewById<TextView>(ViewIds.tvConfirm).text =
                                        getString(R.string.string_confirm) + getSelectedUserCountSuffix()
                                    // The button is highlighted whenever the response holds any
                                    // friend.
                                    findViewById<TextView>(ViewIds.tvConfirm).isSelected = true
                                    _adapter.notifyDataSetChanged()
                                }
                                showToast("从群聊导入成功")
                            } else {
                                showToast(result.msg)
                            }
                            // The panel closes and loading ends on any parsed response, success or
                            // not.
                            findViewById<View>(ViewIds.groupLayout).visibility = View.GONE
                            findViewById<MultipleLayout>(ViewIds.multipleLayout).showContent()
                        }
                    })
            }

            3 -> {
                findViewById<MultipleLayout>(ViewIds.multipleLayout).showLoading()
                // Loads the user's groups for the import panel.
                OkClientHelper.get2(this, "lists_group",
                    GroupListData::class.java,
                    object : HttpCallback {
                        override fun onFailure(result: Any?) {
                            findViewById<MultipleLayout>(ViewIds.multipleLayout).showContent()
                        }

                        override fun onSuccess(result: Any?) {
                            findViewById<MultipleLayout>(ViewIds.multipleLayout).showContent()
                            if ((result as GroupListData).code == 200) {
                                // An empty group list shows a toast and leaves the panel closed,
                                // so the next tap fetches again.
                                if (result.data.isNullOrEmpty()) {
                                    showToast("该用户没有群聊")
                                } else {
                                    findViewById<View>(ViewIds.groupLayout).visibility = View.VISIBLE
                                    _groupList.addAll(result.data)
                                    _groupAdapter.notifyDataSetChanged()
                                }
                            } else {
                                showToast(result.msg)
                            }
                        }

                    })
            }

            else -> {
                // Loads every friend once on start; there is no loading view for this request.
                OkClientHelper.get2(this,
                    "get_friend_list",
                    FriendArraysData::class.java, object : HttpCallback {

                        @SuppressLint("NotifyDataSetChanged")
                        override fun onSuccess(result: Any?) {
                            (result as FriendArraysData).data?.let { data ->
                                if (selectedUids != null) {
                                    // Preselected uids are checked before the rows reach either
                                    // list.
                                    data.list.forEach { it.isChecked = selectedUids!!.contains(it.uid) }
                                }
                                // The same objects go into both lists, which is what lets checks
                                // survive searching.
                                _list.addAll(data.list)
                                originalRes.addAll(data.list)
                                _adapter.notifyDataSetChanged()
                                if (_list.isNotEmpty())
                                    // The side bar is shown only once there is at least one
                                    // friend.
                                    findViewById<SideBar>(ViewIds.sideBar).visibility = View.VISIBLE
                            }
                        }

                        // On failure both lists stay empty.
                        override fun onFailure(result: Any?) {}
                    })
            }
        }
    }
}
