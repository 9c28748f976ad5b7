/*
 * Runs the chat panel of a live room: it loads room history pages over HTTP into mData, draws each
 * message with a role badge and a coloured sender name, and merges live messages and deletions
 * that arrive through EventBus. mData is kept newest-first and the list uses a reversed layout, so
 * index 0 is the newest message and sits at the bottom; every loader inserts or appends so that
 * this order holds. setRoomInfo stores the room, and loadData builds the adapter, registers the
 * EventBus subscriber and starts the first load, which onDestroy undoes. Clicking a message can
 * open a menu that deletes it or silences its sender, depending on the viewer's role.
 */
package com.meltabex.station01.module.ballInfo

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.base.BaseFragment
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import com.meltabex.station01.base.isRoomClosed
import com.meltabex.station01.base.loginRole
import app.shared.common.net.HttpCallback
import com.meltabex.station01.core.App
import com.meltabex.station01.dialog.ChatMenuDialog
import com.meltabex.station01.dialog.ConfirmDialog
import com.meltabex.station01.entity.AnchorData
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.DeleteRoomMsgData
import com.meltabex.station01.entity.live.ChatRoomData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.event.DeleteMsgNotice
import com.meltabex.station01.event.LeaveRoomEvent
import com.meltabex.station01.event.PageInitEvent
import com.meltabex.station01.event.RoomMsgEvent
import app.common.base.module.login.requireLogin
import chat.sendMessage
import com.meltabex.station01.feature.room.colors
import app.attrs.helper.ImageUrls
import com.meltabex.station01.impl.ChatPage
import com.meltabex.station01.impl.OnMatchOperator
import com.meltabex.station01.impl.SimpleTextWatcher
import com.meltabex.station01.listener.EmojiSelectListener
import com.meltabex.station01.module.chat.findFirst
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.util.SpHelper
import com.meltabex.station01.util.emoji.EmojiCache
import com.meltabex.station01.util.emoji.EmojiSpan
import com.meltabex.station01.widget.EmojiSplitTextView
import kotlinx.android.synthetic.main.frag_room_chat.view.*
import lib.common.ui.util.CommonUtils
import app.display.core.metrics.DensityUtils
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.random.Random

/**
 * Implements ChatPage through onPageChanged, which does nothing, and keyboardChange.
 */
class ChatRoomFrag : BaseFragment(), ChatPage {

    // ===================== 事件处理：删消息、禁言 =====================
    private fun requestDeleteMsg(item: MsgBean) {
        // Asks the server to delete one message, sending its mid and the room id as member_id. The
        // local copy is removed only after the server answers code 200; a network failure leaves
        // the list as it is and shows nothing.
        OkClientHelper.post2(requireActivity(),
            "del_room_msg",
            FormBody
                .Builder()
                .add("mid", item.mid)
                .add("member_id", roomId.toString())
                .build(),
            BaseResData::class.java,
            object : HttpCallback {
                @SuppressLint("NotifyDataSetChanged")
                override fun onSuccess(result: Any?) {
                    // The cast relies on post2 returning the BaseResData class given above as the
                    // response type; any code other than 200 shows the server's msg as a toast.
                    with(result as BaseResData) {
                        if (code == 200) {
                            // Removes the first element equal to the clicked item; a full refresh
                            // follows because its position is not tracked.
                            mData.remove(item)
                            adapter.notifyDataSetChanged()
                        } else {
                            showToast(msg)
                        }
                    }

                }

                override fun onFailure(result: Any?) {

                }

            })
    }

    /**
     * Silences uid in this room. On code 200 every message from that uid is purged from the list,
     * and the server's msg is toasted whether or not the call succeeded.
     */
    private fun requestForbidSpeech(uid: String) {
        OkClientHelper.post2(requireActivity(),
            "forbidden_speech_live_room",
            FormBody
                .Builder()
                .add("uid", uid)
                .add("room_id", roomId.toString())
                .build(),
            BaseResData::class.java,
            object : HttpCallback {
                @SuppressLint("NotifyDataSetChanged")
                override fun onSuccess(result: Any?) {
                    with(result as BaseResData) {
                        if (code == 200 && mData.size > 0) {
                            // filter first builds a separate list, so removeAll does not walk
                            // mData while it is being changed; with senders A, B, A and uid A,
                            // only B's message stays.
                            mData.removeAll(mData.filter { it.from == uid })
                            adapter.notifyDataSetChanged()
                        }
                        showToast(msg)
                    }
                }

                override fun onFailure(result: Any?) {

                }

            })
    }

    // ===================== 工具方法 =====================
    private fun getMid(): String {
        // Returns the mid of the item that findFirst picks among messages whose content_type is
        // txt and sub_type is message, or an empty string when the list is empty or nothing
        // matches; loadMessages(1) sends it as the anchor of its fetch.
        var mid = ""
        if (mData.isNotEmpty()) {
            mData.findFirst {
                it.content_type == "txt" && it.sub_type == "message"
            }?.let {
                mid = it.mid.orEmpty()
            }
        }
        return mid
    }

    /**
     * Hides the soft keyboard through the input field's window token; mView must exist or the !!
     * throws.
     */
    private fun hideKeyboard() {
        with(requireActivity()) {
            val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(mView!!.etContent.windowToken, 0)
        }
    }

    // ===================== 参数/字段 =====================
    private var roomId: String? = null
    /**
     * Passed to ImageUrls.attach for every message and compared with App.userId when deciding who
     * may open the moderation menu.
     */
    private var anchorUid: String? = null

    /**
     * When true, onRoomEvent drops system entries; read in initView and flipped by ivJoinHint,
     * stored per user.
     */
    private var joinHintOn = false
    /**
     * Role lists taken from each history response and passed to ImageUrls.build; they stay null
     * until the first response is read, and a failed read keeps the previous values.
     */
    private var managers: Array<String>? = null
    private var customServer: Array<String>? = null
    private var assistant: Array<String>? = null
    /**
     * 1 puts tvType in its selected state with its first label; any other value shows the second
     * label.
     */
    private var chatType: Int = 0
    /**
     * Only used as the member_id query of the anchor detail request.
     */
    private var memberId: String? = null
    private var anchorNickname: String? = null
    private var anchorAvatar: String? = null

    // ===================== RecyclerView =====================
    private lateinit var adapter: BaseCommentAdapter<MsgBean>
    /**
     * Newest-first message list. The adapter works on this same list, so every change must be
     * followed by a notify call.
     */
    private val mData: ArrayList<MsgBean> by lazy { ArrayList() }

    /**
     * Page number for type 0 loads: 1 means the newest page and rebuilds the list, and each
     * pull-to-refresh raises it to fetch an older page.
     */
    private var pageIndex = 1

    /**
     * Maps a sender id to a colour string. A sender gets a random entry from colors() the first
     * time it appears and keeps it for the life of the fragment, so a name keeps its colour across
     * history loads and live messages.
     */
    private val nameColors = hashMapOf<String, String>()

    override fun getLayoutId(): Int = R.layout.frag_room_chat

    // ===================== OKHttp =====================
    fun loadMessages(type: Int) {
        // Type 0 loads a history page, 1 fetches up to 50 messages anchored on getMid and merges
        // them, and 2 loads the anchor's profile; any other value does nothing.
        when (type) {
            0 -> {
                // A closed room is not queried.
                if (isRoomClosed()) {
                    return
                }
                OkClientHelper.get2(activity,
                    "get_room_msg/$roomId?limit=20&type=down&page=$pageIndex",
                    ChatRoomData::class.java,
                    object : HttpCallback {
                        @SuppressLint("NotifyDataSetChanged")
                        override fun onSuccess(result: Any?) {
                            // Stops the pull-to-refresh spinner before parsing, whatever the
                            // response code.
                            mView!!.swipeRefresh.isRefreshing = false
                            with(result as ChatRoomData) {
                                // Reading fields of a null data throws; the catch keeps the
                                // earlier role lists in that case.
                                try {
                                    managers = data.manage
                                    customServer = data.service
                                    assistant = data.assistant
                                } catch (e: Exception) {
                                }
                                if (code == 200) {
                                    data?.let {
                                        // First page: the list is rebuilt and each item is
                                        // inserted at index 0, which reverses the server order.
                                        // For a response [a, b, c] mData becomes [c, b, a], so c
                                        // is at index 0 and drawn at the bottom.
                                        if (pageIndex == 1) {
                                            mData.clear()
                                            it.data.forEach { msg ->
                                                if (nameColors[msg.from] == null) {
                                                    nameColors[msg.from] =
                                                        colors()[Random.nextInt(colors().size)]
                                                }
                                                // Each message carries its sender's colour, so the
                                                // adapter can tint the name without the map.
                                                msg.textColor = nameColors[msg.from]
                                                mData.add(
                                                    0,
                                                    ImageUrls.build(ImageUrls.attach(msg, anchorUid),
                                                        managers,
                                                        customServer,
                                                        assistant))
                                            }
                                            // A full refresh is used because the whole list was
                                            // rebuilt.
                                            adapter.notifyDataSetChanged()
                                            //滑到顶部显示最新的消息
                                            mView!!.recyclerView.scrollToPosition(0)
                                            // Repeats the jump 200 ms later, after the list has
                                            // had time to lay out the new items.
                                            mView!!.recyclerView.postDelayed({
                                                //滑到顶部显示最新的消息
                                                mView!!.recyclerView.scrollToPosition(0)
                                            }, 200)
                                        } else {
                                            // Older pages are reversed in place and appended at
                                            // the tail, the top of the screen: [d, e, f] adds f,
                                            // e, d after the existing items, the same in-page
                                            // order the first page uses.
                                            it.data.reverse()
                                            it.data.forEach { msg ->
                                                if (nameColors[msg.from] == null) {
                                                    nameColors[msg.from] =
                                                        colors()[Random.nextInt(colors().size)]
                                                }
                                                msg.textColor = nameColors[msg.from]
                                                mData.add(
                                                    ImageUrls.build(ImageUrls.attach(msg, anchorUid),
                                                        managers,
                                                        customServer,
                                                        assistant))
                                            }
                                            adapter.notifyDataSetChanged()
                                        }
                                    }
                                }
                            }
                        }

                        // A failed request only stops the spinner; pageIndex keeps its raised
                        // value.
                        override fun onFailure(result: Any?) {
                            mView!!.swipeRefresh.isRefreshing = false
                        }

                    })
            }

            1 -> {
                if (isRoomClosed()) {
                    return
                }
                // The mid value comes from a lambda that is invoked at once: empty when nothing is
                // loaded, otherwise getMid; the request asks for type=up with limit 50.
                OkClientHelper.get2(activity,
                    "get_room_msg/$roomId?limit=50&mid=" + {
                        if (mData.size == 0) {
                            ""
                        } else {
                            getMid()
                        }
                    }() + "&type=up",
                    ChatRoomData::class.java,
                    object : HttpCallback {
                        @SuppressLint("NotifyDataSetChanged")
                        override fun onSuccess(result: Any?) {
                            mView!!.swipeRefresh.isRefreshing = false
                            with(result as ChatRoomData) {
                                try {
                                    managers = data.manage
                                    customServer = data.service
                                    assistant = data.assistant
                                } catch (e: Exception) {
                                }
                                if (code == 200) {
                                    data?.let {
                                        // Messages already present by mid are skipped, so overlap
                                        // with the current list is not duplicated. New ones go to
                                        // index 0 one after another, so for [x, y] with neither
                                        // present, y ends at index 0.
                                        it.data.forEach { msg ->
                                            if (mData.any { it.mid == msg.mid }) {
                                                return@forEach
                                            }
                                            if (nameColors[msg.from] == null) {
                                                nameColors[msg.from] =
                                                    colors()[Random.nextInt(colors().size)]
                                            }
                                            msg.textColor = nameColors[msg.from]
                                            mData.add(
                                                0,
                                                ImageUrls.build(ImageUrls.attach(msg, anchorUid),
                                                    managers,
                                                    customServer,
                                                    assistant))
                                        }
                                        adapter.notifyDataSetChanged()
                                        // Jumps to the newest message after merging.
                                        mView!!.recyclerView.scrollToPosition(0)
                                    }
                                }
                            }
                        }

                        override fun onFailure(result: Any?) {

                        }

                    })
            }

            // Fetches the anchor profile for the header; called when setRoomInfo or loadData had
            // neither an avatar nor a nickname.
            2 -> {
                //获取主播信息
                OkClientHelper.get2(activity,
                    "anchor/detail?member_id=$memberId",
                    AnchorData::class.java,
                    object : HttpCallback {
                        override fun onSuccess(result: Any?) {
                            with(result as AnchorData) {
                                if (code == 200) {
                                    Glide.with(this@ChatRoomFrag)
                                        .load(data.detail.face)
                                        .apply(RequestOptions().placeholder(R.mipmap.icon_default_avatar)
                                            .error(R.mipmap.icon_default_avatar))
                                        .into(mView!!.ivAvatar)
                                    mView!!.tvNickname.text = data.detail.nickname
                                    // The follow area is hidden when the anchor is the logged-in
                                    // user.
                                    if (data.detail.uid == App.userId) {
                                        mView!!.llAddAttention.visibility = View.GONE
                                    } else {
                                        mView!!.llAddAttention.visibility = View.VISIBLE
                                    }
                                }
                            }
                        }

                        override fun onFailure(result: Any?) {

                        }

                    })
            }
        }
    }

    // ====================== 视图初始化 ==========================

    override fun initView() {
        //聊天列表
        val linearLayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true)
        // With reverseLayout, item 0 is laid out at the bottom and the list fills from the bottom,
        // which is why the rest of the code treats position 0 as the newest message.
        linearLayoutManager.stackFromEnd = true
        linearLayoutManager.reverseLayout = true
        mView!!.recyclerView.layoutManager = linearLayoutManager
        //加群提示
        joinHintOn = SpHelper.getBoolean(activity, "roomChatJoinHint${App.userId}", false)
        // ivJoinHint's selected state mirrors joinHintOn; the preference key includes App.userId,
        // so each account keeps its own choice.
        mView!!.ivJoinHint.isSelected = joinHintOn
        // 是否开启了回车键发送消息
        if (SpHelper.getBoolean(activity, "enterSendMsg${App.userId}", false)) {
            // Enter-to-send: the IME action becomes send and the input a single-line text type, so
            // the editor action listener in initListener receives IME_ACTION_SEND.
            mView!!.etContent.imeOptions = EditorInfo.IME_ACTION_SEND
            mView!!.etContent.inputType = InputType.TYPE_CLASS_TEXT
        }
    }

    override fun loadData() {
        // Registered here and unregistered in onDestroy; loadData must run only once per instance,
        // because EventBus rejects a second register of the same subscriber.
        EventBus.getDefault().register(this)
        // The adapter is built over mData itself, so edits made elsewhere appear after a notify
        // call.
        adapter = object :
            BaseCommentAdapter<MsgBean>(activity, R.layout.item_room_chat, mData) {
            @SuppressLint("SetTextI18n")
            override fun convert(helper: ViewHolder, item: MsgBean) {
                // System entries show only their content, with no role badge, in one of two fixed
                // colours chosen by whether platform is "1".
                if (item.content_type == "system") {
                    helper.getView(R.id.tv_type).visibility = View.GONE
                    helper.getTextView(R.id.tvContent).text = item.content
                    helper.getTextView(R.id.tvContent).setTextColor(
                        Color.parseColor(
                            if (item.platform == "1") {
                                "#8080c2"
                            } else "#FFA800"
                        )
                    )
                } else {
                    // Clears text left in a recycled view before it is filled again.
                    helper.getTextView(R.id.tvContent).text = null
                    helper.getView(R.id.tv_type).visibility = View.VISIBLE
                    // Role label, checked in the order anchor, manager, custom server, assistant;
                    // the first match wins, so a user with several roles shows the earliest one.
                    helper.getTextView(R.id.tv_type).text = if (item.isAnchor()) {
                        "主播"
                    } else if (item.isManager()) {
                        "管理员"
                    } else if (item.isCustomServer()) {
                        "客服"
                    } else if (item.isAssistant()) {
                        "助理"
                    } else {
                        "普通"
                    }
                    // Ordinary senders other than the current user get a badge with 3 dp corners
                    // in their own random colour. Color.parseColor needs textColor to be a valid
                    // colour string; every load path sets it for non-system messages before they
                    // enter mData.
                    if (!item.isAnchor() && !item.isManager() && !item.isCustomServer() && !item.isAssistant() && !item.isSelf()) {
                        val drawable = GradientDrawable()
                        drawable.setColor(Color.parseColor(item.textColor))
                        drawable.cornerRadius = CommonUtils.dp2px(this@ChatRoomFrag.activity!!, 3f)
                        helper.getTextView(R.id.tv_type).background = drawable
                    } else {
                        // Role badges use fixed drawables, checked in the same order as the label.
                        helper.getTextView(R.id.tv_type).setBackgroundResource(
                            when {
                                item.isAnchor() -> {
                                    R.drawable.shape_round_r_3_purple
                                }

                                item.isManager() -> {
                                    R.drawable.shape_round_r_3_red
                                }

                                item.isCustomServer() -> {
                                    R.drawable.shape_round_r_3_green
                                }

                                item.isAssistant() -> {
                                    R.drawable.shape_round_r_3_shallow_purple
                                }

                                item.isSelf() -> {
                                    R.drawable.shape_round_r_3_blue
                                }

                                else -> {
                                    R.drawable.shape_round_r_3_yellow
                                }
                            })
                    }
                    //发送者的昵称
                    val sendName =
                        "${if (TextUtils.isEmpty(item.nickname)) item.from_name else item.nickname}: "
                    SpannableString(sendName + item.content).setSpan(
                        ForegroundColorSpan(
                            if (item.isAnchor()) {
                                Color.parseColor("#9F6EF6")
                            } else if (item.isManager()) {
                                Color.parseColor("#F06577")
                            } else if (item.isCustomServer()) {
                                Color.parseColor("#23A4FF")
                            } else if (item.isAssistant()) {
                                Color.parseColor("#cfb6fa")
                            } else {
                                if (item.isSelf()) {
                                    Color.parseColor("#1FCDC9")
                                } else {
                                    Color.parseColor(item.textColor)
                                }
                            }
                        ), 0, sendName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    (helper.getTextView(R.id.tvContent) as EmojiSplitTextView).setContent(
                        (DensityUtils.getScreenWidth(requireContext())
                            - CommonUtils.dp2px(requireContext(), 55f)).toInt(),
                        sendName + item.content,
                        sendName,
                        if (item.isAnchor()) {
                            Color.parseColor("#9F6EF6")
                        } else if (item.isManager()) {
                            Color.parseColor("#F06577")
                        } else if (item.isCustomServer()) {
                            Color.parseColor("#23A4FF")
                        } else if (item.isAssistant()) {
                            Color.parseColor("#cfb6fa")
                        } else {
                            if (item.isSelf()) {
                                Color.parseColor("#1FCDC9")
                            } else {
                                Color.parseColor(item.textColor)
                            }
                        })
                    // The body is grey. The name prefix given to setContent above is coloured in
                    // the same role order as the label, with the current user and then the
                    // sender's own colour last. Its width argument is the screen width minus 55
                    // dp, so a 1080 px screen at density 3 gives 1080 - 165 = 915.
                    helper.getTextView(R.id.tvContent).setTextColor(Color.parseColor("#999999"))
                    helper.itemView.setOnClickListener {
                        // && binds tighter than ||, so the menu opens in four cases: the viewer is
                        // this room's anchor with role 3 and the sender is not a manager, custom
                        // server, anchor or assistant; or the role is 1, 2 or 5 and the sender is
                        // not a manager, custom server or assistant. Roles 1, 2 and 5 can
                        // therefore also act on the anchor's messages.
                        if (App.userId == anchorUid && loginRole() == 3 && (!item.isManager() && !item.isCustomServer() && !item.isAnchor() && !item.isAssistant()) || loginRole() == 1 && (!item.isCustomServer() && !item.isManager() && !item.isAssistant()) || loginRole() == 2 && (!item.isManager() && !item.isCustomServer() && !item.isAssistant()) || loginRole() == 5 && (!item.isManager() && !item.isCustomServer() && !item.isAssistant())) {
                            // The title uses nickname and falls back to from_name when nickname is
                            // empty.
                            ChatMenuDialog(requireContext()).setTitle(if (TextUtils.isEmpty(item.nickname)) item.from_name else item.nickname).setOnItemClick {
                                when (it.id) {
                                    R.id.tvForbidden -> {
                                        // The confirmation text formats the string resource with
                                        // from_name, or with nickname when from_name is null;
                                        // silencing runs only after the user confirms.
                                        ConfirmDialog(requireContext()).setMessage(
                                            Html.fromHtml(
                                                String.format(
                                                    resources.getString(
                                                        R.string.string_forbidden_chat_room
                                                    ), item.from_name ?: item.nickname
                                                )
                                            ), "确定"
                                        ).setOnConfirm {
                                            requestForbidSpeech(item.from)
                                        }.show()
                                    }

                                    R.id.tvDelete -> {
                                        // Deleting has no confirmation step.
                                        requestDeleteMsg(item)
                                    }
                                }
                            }.show()
                        }
                    }
                }
            }
        }
        // tvType is hidden while the room is closed.
        mView!!.tvType.isSelected = chatType == 1
        mView!!.tvType.text = if (chatType == 1) "私信主播" else "添加主播"
        mView!!.tvType.visibility = if (isRoomClosed()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        mView!!.recyclerView.adapter = adapter

        //直播间id存在时拉取最新历史消息
        if (!roomId.isNullOrEmpty()) {
            //房间已暂停就不再拉取最新房间消息
            if (!isRoomClosed()) {
                // A closed room skips the history load, but the header below is still filled.
                loadMessages(0)
            }
            //加载头像
            Glide.with(this)
                .load(anchorAvatar)
                .apply(RequestOptions().placeholder(R.mipmap.icon_default_avatar)
                    .error(R.mipmap.icon_default_avatar))
                .into(mView!!.ivAvatar)
            mView!!.tvNickname.text = anchorNickname
            // The follow area is hidden when the room id equals the current user's id.
            if (roomId == App.userId) {
                mView!!.llAddAttention.visibility = View.GONE
            } else {
                mView!!.llAddAttention.visibility = View.VISIBLE
            }
            //获取主播信息
            if (anchorAvatar == null && anchorNickname == null) {
                // Falls back to the anchor detail request only when both header values are
                // missing.
                loadMessages(2)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun setRoomInfo(
        id: String,
        memberId: String,
        chatType: Int,
        anchorUid: String?,
        anchorAvatar: String?,
        anchorNickname: String?
    ) {
        this.chatType = chatType
        // Before switching, a LeaveRoomEvent names the previous room as room-<id>, the same form
        // onRoomEvent matches; the first call has no previous room and posts nothing.
        if (this.roomId != null) {
            EventBus.getDefault().post(LeaveRoomEvent(arrayOf("room-${this.roomId}"), 1))
        }
        this.memberId = memberId
        this.roomId = id
        this.anchorUid = anchorUid
        this.pageIndex = 1
        this.anchorNickname = anchorNickname
        this.anchorAvatar = anchorAvatar
        // This block needs a created view, since mView!! throws otherwise; by then the room fields
        // above are already stored for loadData to use.
        if (mView!!.recyclerView != null) {
            mView!!.tvType.isSelected = this.chatType == 1
            mView!!.tvType.text = if (this.chatType == 1) "私信主播" else "添加主播"
            mView!!.tvNoMsgTip.visibility = View.GONE
            pageIndex = 1
            // Reloads the first page for the new room. loadMessages(0) clears mData only on
            // success, so the old room's messages stay until the response arrives.
            loadMessages(0)
            //加载头像
            Glide.with(this)
                .load(anchorAvatar)
                .apply(RequestOptions().placeholder(R.mipmap.icon_default_avatar)
                    .error(R.mipmap.icon_default_avatar))
                .into(mView!!.ivAvatar)
            mView!!.tvNickname.text = anchorNickname
            if (anchorUid == App.userId) {
                mView!!.llAddAttention.visibility = View.GONE
            } else {
                mView!!.llAddAttention.visibility = View.VISIBLE
            }
            //获取主播信息
            if (anchorAvatar == null && anchorNickname == null) {
                loadMessages(2)
            }
        }
    }

    /**
     * Stores the type and updates tvType only when the view exists; otherwise loadData applies the
     * stored value later.
     */
    fun setChatType(chatType: Int) {
        this.chatType = chatType
        if (mView != null) {
            mView!!.tvType.isSelected = this.chatType == 1
            mView!!.tvType.text = if (this.chatType == 1) "私信主播" else "添加主播"
        }
    }

    override fun initListener() {
        // Fails with IllegalArgumentException when the view is missing, before any listener is
        // attached.
        requireNotNull(mView)
        mView!!.ivJoinHint.setOnClickListener {
            // Flips the flag, stores it under the same per-user key initView reads and toasts the
            // new state; selected means system entries are hidden.
            mView!!.ivJoinHint.isSelected = !mView!!.ivJoinHint.isSelected
            joinHintOn = mView!!.ivJoinHint.isSelected
            SpHelper.putBoolean(activity, "roomChatJoinHint${App.userId}", mView!!.ivJoinHint.isSelected)
            showToast(if (mView!!.ivJoinHint.isSelected) "入场通知已关闭" else "入场通知已开启")
        }
        mView!!.tvSend.setOnClickListener {
            // A send goes ahead only if requireLogin(true) returns true, the room is open and
            // DensityUtils.isEmpty reports the input as not empty.
            if (!requireActivity().requireLogin(true)) {
                return@setOnClickListener
            }
            if (isRoomClosed()) {
                showToast("直播间尚未开放")
                return@setOnClickListener
            }
            if (!DensityUtils.isEmpty(mView!!.etContent, 0)) {
                sendMsg()
            }
        }
        mView!!.recyclerView
            .addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                // Any touch-down on the list hides the keyboard and the emoji panel; returning
                // false lets the list still scroll and pass on item clicks.
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    if (e.action == MotionEvent.ACTION_DOWN) {
                        hideKeyboard()
                        mView!!.emojiLayout.visibility = View.GONE
                        mView!!.emojiLayout.isSelected = false
                    }
                    return false
                }

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

                }

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

                }

            })
        //聊天列表刷新监听
        mView!!.swipeRefresh.setOnRefreshListener {
            // Pull-to-refresh loads the next older page; the request callbacks stop the spinner.
            pageIndex += 1
            loadMessages(0)
        }
        //发送消息监听
        mView!!.etContent.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // Blank input after trim is not sent, and the event is returned as not handled.
                if (!TextUtils.isEmpty(mView!!.etContent.text.toString().trim())) {
                    sendMsg()
                    return@setOnEditorActionListener true
                }
            }
            false
        }
        //点击跳到消息列表最新的位置
        mView!!.tvNoMsgTip.setOnClickListener {
            // Tapping the new-message tip jumps to position 0, the newest message.
            mView!!.tvNoMsgTip.visibility = View.GONE
            //消息列表滚动到顶部
            mView!!.recyclerView.scrollToPosition(0)
        }
        //聊天列表滑动监听
        mView!!.recyclerView
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        //若当前可视的消息为最新消息则隐藏消息到达提示
                        if ((mView!!.recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() <= 1) {
                            mView!!.tvNoMsgTip.visibility = View.GONE
                        }
                    }
                }

            })
        //输入内容时切换发送按钮状态
        mView!!.etContent.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                try {
                    // The send button looks active only while the field has text; a null s throws
                    // inside the try and is absorbed by the catch.
                    mView!!.tvSend.isSelected = s!!.length > 0
                } catch (e: Exception) {
                }
            }
        })
        mView!!.tvType.setOnClickListener {
            // Works only when the host activity implements OnMatchOperator; otherwise the
            // ClassCastException is swallowed and the tap does nothing.
            try {
                (activity as OnMatchOperator).setMatchOperator()
            } catch (e: Exception) {
            }
        }
        //表情点击事件
        mView!!.ivEmoji.setOnClickListener {
            // When selected, the panel closes; otherwise the keyboard is hidden first and the
            // panel appears 50 ms later.
            if (mView!!.ivEmoji.isSelected) {
                mView!!.emojiLayout.visibility = View.GONE
            } else {
                hideKeyboard()
                mView!!.emojiLayout.postDelayed({
                    mView!!.emojiLayout.visibility = View.VISIBLE
                }, 50)
            }
            mView!!.ivEmoji.isSelected = !mView!!.ivEmoji.isSelected
        }
        //表情选择监听
        mView!!.emojiLayout.initEmojis()
        mView!!.emojiLayout
            .setOnEmojiListener(object : EmojiSelectListener {
                override fun onEmojiToggle(show: Boolean) {

                }

                override fun onEmojiSelected(result: String, uri: String) {
                    try {
                        val spannableString = SpannableString(result)
                        // Emoji bitmaps are decoded from assets once per uri and kept in
                        // EmojiCache for later picks.
                        var emojiDrawable: BitmapDrawable? = EmojiCache.drawables[uri]
                        if (emojiDrawable == null) {
                            emojiDrawable = context!!.assets.open(uri).use {
                                BitmapDrawable(
                                    context!!.resources,
                                    it
                                )
                            }
                            EmojiCache.drawables[uri] = emojiDrawable
                        }
                        // Every emoji is drawn as a 20 dp square.
                        emojiDrawable!!.setBounds(
                            0,
                            0,
                            CommonUtils.dp2px(activity!!, 20f).toInt(),
                            CommonUtils.dp2px(activity!!, 20f).toInt()
                        )
                        // The span covers the whole result text, so the image stands in for that
                        // text on screen while the characters stay in the field; sendMsg sends the
                        // characters, since toString drops spans.
                        spannableString.setSpan(
                            EmojiSpan(emojiDrawable),
                            0,
                            result.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        val editText = mView!!.etContent.editableText
                        val selectionStart = mView!!.etContent.selectionStart
                        val selectionEnd = mView!!.etContent.selectionEnd
                        // The cursor is used only when it is above 0 and within the text; at
                        // position 0 or out of range the emoji is appended, so a cursor before
                        // "hi" still gives "hi" followed by the emoji. A selected range is
                        // replaced.
                        if (selectionStart > 0 && selectionStart <= editText.length) {
                            if (selectionStart == selectionEnd) {
                                editText.insert(selectionStart, spannableString)
                            } else {
                                editText.replace(
                                    selectionStart,
                                    selectionEnd,
                                    spannableString
                                )
                            }
                        } else {
                            editText.append(spannableString)
                        }
                    } catch (e: Exception) {
                    }
                }

            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the subscription made in loadData.
        EventBus.getDefault().unregister(this)
    }

    override fun onPageChanged(position: Int) {
    }

    private fun sendMsg() {
        // The field is cleared before the result is known; a non-200 code only shows msg as a
        // toast.
        val text = mView!!.etContent.text.toString().trim()
        mView!!.etContent.setText("")
        with(requireActivity()) {
            sendMessage(
                roomId,
                text) { code, _, msg ->
                if (code != 200) {
                    showToast(msg)
                }
            }
        }
    }

    /**
     * Keyboard shown: the emoji panel closes. Keyboard hidden: after 50 ms the list jumps to the
     * newest message and the tip is hidden.
     */
    override fun keyboardChange(show: Boolean, keyboardHeight: Int) {
        try {
            if (mView != null) {
                if (show) {
                    mView!!.emojiLayout.visibility = View.GONE
                    mView!!.emojiLayout.isSelected = false
                } else {
                    //键盘收起，滚到最新消息的位置
                    mView!!.recyclerView.postDelayed({
                        mView!!.recyclerView.scrollToPosition(0)
                        mView!!.tvNoMsgTip.visibility = View.GONE
                    }, 50)
                }
            }
        } catch (e: Exception) {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPageInitEvent(event: PageInitEvent) {
        // The init notice starts the type 1 merge fetch anchored on getMid.
        if (event.type == "init") {
            loadMessages(1)
        }
    }

    //收到直播间消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    fun onRoomEvent(event: RoomMsgEvent) {
        if (isRoomClosed()) {
            return
        }
        // Live messages name their room as room-<id>; messages for other rooms are ignored.
        if (event.msg.roomId == "room-$roomId") {
            //如果开了加群提示的话就不展示入群消息
            if (joinHintOn && event.msg.content_type == "system") {
                return
            }
            // The duplicate check by mid applies only to non-system messages; system ones are
            // always added.
            if (event.msg.content_type != "system") {
                if (mData.any { it.mid == event.msg.mid }) {
                    return
                }
            }
            if (event.msg.content_type != "system") {
                if (nameColors[event.msg.from] == null) {
                    nameColors[event.msg.from] = colors()[Random.nextInt(colors().size)]
                }
                event.msg.textColor = nameColors[event.msg.from]
            }
            mData.add(
                0,
                ImageUrls.build(ImageUrls.attach(event.msg, anchorUid), managers, customServer, assistant))
            val firstVisiblePosition =
                (mView!!.recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            //若不在最新的消息位置，则显示新消息到达提示
            if (firstVisiblePosition == 0 || mData.size < 3 || (event.msg.from == App.userId && App.userId != null)) {
                adapter.notifyDataSetChanged()
                mView!!.recyclerView.scrollToPosition(0)
            } else {
                adapter.notifyItemInserted(0)
                mView!!.tvNoMsgTip.visibility = View.VISIBLE
            }
        }
    }

    //删除消息通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    fun deleteMsgEvent(event: DeleteMsgNotice) {
        // room_id is compared with roomId without the room- prefix. A non-empty uid removes every
        // message from that user; otherwise only messages whose mid is in the list are removed,
        // and a null list removes nothing.
        if (event.data.room_id == this.roomId) {
            mData.removeAll(mData.filter {
                if (event.data.uid.isNullOrEmpty()) {
                    (event.data.mid ?: listOf()).contains(it.mid)
                } else {
                    it.from == event.data.uid
                }
            })
            adapter.notifyDataSetChanged()
        }
    }

    //删除消息通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    fun deleteRoomMsg(event: DeleteRoomMsgData) {
        // Uses the same removal rule as deleteMsgEvent, for a DeleteRoomMsgData posted directly on
        // the bus.
        if (event.room_id == this.roomId) {
            mData.removeAll(mData.filter {
                if (event.uid.isNullOrEmpty()) {
                    (event.mid ?: listOf()).contains(it.mid)
                } else {
                    it.from == event.uid
                }
            })
            adapter.notifyDataSetChanged()
        }
    }

}
