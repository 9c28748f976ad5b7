/*
 * Shows one conversation's stored messages, starting from a chosen message, in a reversed
 * RecyclerView, and lets the user play voice clips, preview media, collect, forward, delete,
 * withdraw and multi-select them. initData reads the chat key and the starting MsgBean from the
 * intent and fills mData from DbDao. It then builds an anonymous BaseCommentAdapter that creates
 * one message view per row, and for group chats it requests group info to fill managerUids for
 * role badges. Swipe-to-refresh pages further rows in through lastMsgId, and the PlayListener
 * moves on to the next unplayed incoming voice message when a clip ends. The adapter, the
 * ChatActionListener overrides and the bottom bar all share the isMultiSelectModel and
 * selectedCount state.
 */
package com.meltabex.station01.module.chat.saerchResult

import android.annotation.SuppressLint
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseSensorActivity
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.AdminBean
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.group.GroupInfoData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.ForwardActivity
import com.meltabex.station01.module.chat.deleteGroupMsgOnOtherDevices
import com.meltabex.station01.module.chat.toLocalPath
import com.meltabex.station01.module.contact.UserDetailsActivity
import com.meltabex.station01.module.other.MediaShowPicActivity
import com.meltabex.station01.msgType.MsgAudio
import com.meltabex.station01.msgType.MsgFile
import com.meltabex.station01.msgType.MsgGroupNotice
import com.meltabex.station01.msgType.MsgNotify
import com.meltabex.station01.msgType.MsgPhoto
import com.meltabex.station01.msgType.MsgText
import com.meltabex.station01.msgType.MsgVideo
import com.meltabex.station01.net.OkClientHelper

import com.meltabex.station01.dialog.ConfirmDialog
import app.common.base.dialog.TipDialog
import app.common.base.event.GroupMsg
import app.attrs.helper.ImageUrls
import app.attrs.listener.ChatActionListener
import app.common.base.listener.PlayListener
import app.attrs.util.AudioPathHelper
import app.shared.common.net.HttpCallback
import app.common.base.util.AudioPlayer
import com.meltabex.station01.util.SpHelper
import app.shared.common.util.TimeFormat
import app.common.base.util.time.TimeHelper
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import app.display.core.metrics.DensityUtils
import lib.common.ui.util.CommonUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.nineoldandroids.animation.Animator
import com.nineoldandroids.animation.AnimatorListenerAdapter
import com.nineoldandroids.animation.ObjectAnimator
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import rx.android.schedulers.AndroidSchedulers

import okhttp3.FormBody

import java.io.File

/**
 * As a ChatActionListener, the overriding methods below handle preview, collect, forward, delete,
 * withdraw, quote and multi-select requests, each given a MsgBean or its text.
 */
class SearchChatListActivity : BaseSensorActivity(), ChatActionListener {


    /**
     * Peer or group id taken from the starting message's `to`. The withdraw form, the group info
     * URL and the cache event in removeMessage all use it, and several of those force-unwrap it.
     */
    private var toId: String? = null
    /**
     * Backing list shared with the adapter. With the reversed layout, index 0 is drawn at the
     * bottom, and pages from loadMore are appended at the end, so they appear above.
     */
    private val mData by lazy { ArrayList<MsgBean>() }
    /**
     * Single player shared by every MsgAudio row and the PlayListener. Its current() is the
     * MsgBean whose clip is active.
     */
    private val audioPlay by lazy { AudioPlayer(this) }
    private var chatKey: String? = null;//会话标识
    /**
     * Assigned only in initData. Listener callbacks and removeMessage use it, so they must not run
     * before initData.
     */
    private lateinit var adapter: BaseCommentAdapter<MsgBean>
    override fun initData() {
        chatKey = intent.getStringExtra("key")
        val data: MsgBean? = intent.getParcelableExtra("data")
        toId = data?.to
        findViewById<TextView>(R.id.page_title).text = data?.to_name
        // This is the paging cursor if the first query returns nothing. Otherwise it is replaced
        // by the last loaded id just below.
        lastMsgId = data?.id
        val dbDao = DbDao.getInstance(applicationContext)
        dbDao?.let {
            // chatKey is force-unwrapped, so an intent without "key" fails here. A missing start
            // message queries from id 0.
            val msgs = dbDao.queryMsgList(chatKey!!, data?.id ?: 0L)
            if (msgs != null) {
                mData.addAll(msgs)
                // The id of the last row loaded becomes the cursor that loadMore continues from.
                lastMsgId = msgs[msgs.size - 1].id
            }
        }
        adapter = object : BaseCommentAdapter<MsgBean>(
            this@SearchChatListActivity, R.layout.item_msg, mData
        ) {

            // Every holder this adapter has bound, so refreshItem and refreshAudio can reach live
            // rows without a full notify. Holders are added once in convert and never removed.
            private val mHolders = ArrayList<ViewHolder>()

            /**
             * 选择消息
             * 按类型区分
             */
            private fun onSelectItem(msgBean: MsgBean, helper: ViewHolder) {
                // Only these five content types can be checked, the same set as `selectable` in
                // convert. Taps on other rows do nothing.
                if (msgBean.content_type != "txt"
                    && msgBean.content_type != "file"
                    && msgBean.content_type != "img"
                    && msgBean.content_type != "video"
                    && msgBean.content_type != "voice"
                ) {
                    return
                }
                // The limit comes from the "forward_msg_count" preference, default 20, and it only
                // blocks checking a new item. At 20 selected, tapping an unchecked row shows the
                // tip, while tapping a checked row unchecks it and the count drops to 19.
                if (selectedCount >= SpHelper.getInt(
                        applicationContext,
                        "forward_msg_count",
                        20
                    ) && !msgBean.isChecked
                ) {
                    TipDialog(this@SearchChatListActivity)
                        .setMessage(
                            "最多可选择" + SpHelper.getInt(
                                applicationContext,
                                "forward_msg_count",
                                20
                            ) + "条信息",
                            "确认"
                        )
                        .show()
                    return
                }
                // selectedCount counts checked rows across all of mData, not just the visible
                // ones.
                msgBean.isChecked = !msgBean.isChecked
                if (msgBean.isChecked) selectedCount++ else selectedCount--
                helper.itemView.findViewById<View>(R.id.checkbox).isSelected = msgBean.isChecked
                // The counter label is blank at zero. Otherwise it is the count formatted into the
                // string resource and rendered as HTML.
                findViewById<TextView>(R.id.tvLeftRemainCount).text =
                    if (selectedCount == 0) "" else Html.fromHtml(
                        String.format(
                            resources.getString(R.string.string_selected_msg_count),
                            selectedCount
                        )
                    )
                // Alpha also acts as the enabled state: onForwardClick and onDeleteClick return
                // unless alpha is exactly 1f, so 0.2 disables both buttons.
                if (selectedCount == 0) {
                    findViewById<TextView>(R.id.tvDel).alpha = .2f
                    findViewById<TextView>(R.id.tvForward).alpha = .2f
                } else {
                    findViewById<TextView>(R.id.tvDel).alpha = 1f
                    findViewById<TextView>(R.id.tvForward).alpha = 1f
                }
            }

            /**
             * 计算相册缩略图的宽高
             */
            private fun thumbWidth(): Int {
                // Thumbnail size as fractions of the screen. For example, a 1080-wide screen gives
                // 1080 × 0.515625 = 556.875, truncated to 556, and a 1920-high screen gives 456.
                return (DensityUtils.getScreenWidth(context) * .515625).toInt();
            }

            private fun thumbHeight(): Int {
                return (DensityUtils.getScreenHeight(context) * .2375).toInt()
            }

            // Finds the remembered holder whose content view carries this bean, compared with
            // MsgBean equality, and rebinds only its status views. Rows holding notify, group
            // notice or blank views are never matched.
            override fun refreshItem(bean: MsgBean) {
                for (holder in mHolders) {
                    val container = holder.itemView.findViewById<View>(R.id.message_item_content) as ViewGroup
                    val v = container.getChildAt(0)
                    if (v is MsgPhoto) {
                        if (v.msgBean == bean) {
                            bindStatus(holder, bean)
                        }
                    } else if (v is MsgText) {
                        if (v.msgBean == bean) {
                            bindStatus(holder, bean)
                        }
                    } else if (v is MsgAudio) {
                        if (v.msgBean == bean) {
                            bindStatus(holder, bean)
                        }
                    } else if (v is MsgVideo) {
                        if (v.msgBean == bean) {
                            bindStatus(holder, bean)
                        }
                    } else if (v is MsgFile) {
                        if (v.msgBean == bean) {
                            bindStatus(holder, bean)
                        }
                    }
                }
            }

            // Alert and read status are hidden first, so each bind starts clean and at most one of
            // progress or alert ends up visible.
            private fun bindStatus(holder: ViewHolder, bean: MsgBean) {
                val item = holder.itemView//刷新indicator;刷新progress
                item.findViewById<View>(R.id.message_item_alert).visibility = View.GONE
                item.findViewById<TextView>(R.id.tvReadStatus).visibility = View.GONE
                // A text message in status 1 shows no spinner. It falls to the else branch, where
                // the progress view is hidden.
                if (bean.msgStatus == 1 && bean.content_type != "txt") {//loading
                    item.findViewById<View>(R.id.message_item_progress).visibility = View.VISIBLE
                } else {
                    if (bean.msgStatus == 2) {//alert
                        item.findViewById<View>(R.id.message_item_alert).visibility = View.VISIBLE
                    } else if (bean.content_type == "img") {//预加载缩略图
                        // Warms Glide's cache with the image's full URL at thumbnail size. Nothing
                        // is drawn here.
                        Glide.with(applicationContext).asBitmap().load(ImageUrls.fullUrl(bean.content))
                            .apply(RequestOptions().override(thumbHeight(), thumbWidth()))
                            .preload()
                    }
                    item.findViewById<View>(R.id.message_item_progress).visibility = View.GONE
                }
                // The video thumbnail is reloaded on every status bind, whatever the status is.
                if (bean.content_type == "video") {
                    val container = item.findViewById<View>(R.id.message_item_content) as ViewGroup
                    val view = container.getChildAt(0)
                    if (view is MsgVideo) view.reloadThumb()
                }
            }

            /**
             * 刷新语音播放状态
             */
            override fun refreshAudio(isRendingProximity: Boolean) {
                // Asks every MsgAudio row to redraw its play state. An exception in one holder is
                // swallowed so the loop still reaches the rest.
                for (holder in mHolders) {
                    try {
                        val container = holder.itemView.findViewById<View>(R.id.message_item_content) as ViewGroup
                        val v = container.getChildAt(0)
                        if (v is MsgAudio) v.refreshPlayStatus()
                    } catch (e: Exception) {
                    }
                }
            }

            override fun convert(holder: ViewHolder, bean: MsgBean) {
                val item = holder.itemView
                // Relies on the item view's tag holding the row position as an Int. mData is
                // indexed with it below.
                val pos = item.tag as Int
                try {
                    // Rows are compared with mData[pos + 1], the row drawn just above. The time is
                    // shown only when TimeHelper.isSameTime, given milliseconds from the second
                    // timestamps, says they differ. Any failure in this block falls back to
                    // showing the time.
                    if (pos != mData.size - 1) {//非最后一个元素，与下一条消息的时间比较决定是否显示
                        val currentLong = bean.timestamp * 1000L
                        val lastLong = mData[pos + 1].timestamp * 1000L
                        if (TimeHelper.isSameTime(currentLong, lastLong)) {
                            item.findViewById<TextView>(R.id.messageItemTime).visibility = View.GONE
                        } else {
                            item.findViewById<TextView>(R.id.messageItemTime).visibility = View.VISIBLE
                            item.findViewById<TextView>(R.id.messageItemTime).text =
                                TimeFormat.format(bean.timestamp)
                        }
                    } else {//最后一个元素时间直接显示
                        item.findViewById<TextView>(R.id.messageItemTime).visibility = View.VISIBLE
                        item.findViewById<TextView>(R.id.messageItemTime).text =
                            TimeFormat.format(bean.timestamp)
                    }
                } catch (exception: Exception) {
                    item.findViewById<TextView>(R.id.messageItemTime).visibility = View.VISIBLE
                    item.findViewById<TextView>(R.id.messageItemTime).text =
                        TimeFormat.format(bean.timestamp)
                }
                item.findViewById<View>(R.id.message_item_alert).visibility = View.GONE//clear
                bindStatus(holder, bean)
                val bubble = item.findViewById<View>(R.id.message_item_body)
                val lp = bubble.layoutParams as FrameLayout.LayoutParams
                // Notice rows are centred and have no avatar or nickname.
                if (bean.sub_type == "notice") {
                    lp.gravity = Gravity.CENTER_HORIZONTAL
                    item.findViewById<View>(R.id.ivLeft).visibility = View.GONE
                    item.findViewById<View>(R.id.ivRight).visibility = View.GONE
                    item.findViewById<View>(R.id.message_item_name_layout).visibility = View.GONE
                    item.findViewById<TextView>(R.id.message_item_nickname).text = ""
                } else {
                    item.findViewById<View>(R.id.message_item_name_layout).visibility = View.VISIBLE
                    // When nickname differs from from_name, the remark is used only for
                    // orientation 1, otherwise nickname, then from_name. When they are equal, the
                    // remark wins for either side. For example, with nickname "A", from_name "B",
                    // remark "R" and orientation 0, the label is "A".
                    item.findViewById<TextView>(R.id.message_item_nickname).text =
                        if (bean.nickname != bean.from_name) {
                            if (bean.orientation == 1 && !TextUtils.isEmpty(bean.from_name_remark)) {
                                bean.from_name_remark
                            } else if (!TextUtils.isEmpty(bean.nickname)) {
                                bean.nickname
                            } else {
                                bean.from_name
                            }
                        } else {
                            if (!TextUtils.isEmpty(bean.from_name_remark)) {
                                bean.from_name_remark
                            } else if (!TextUtils.isEmpty(bean.nickname)) {
                                bean.nickname
                            } else {
                                bean.from_name
                            }
                        }
                    // The avatar goes into ivLeft for orientation 0 and ivRight otherwise,
                    // circle-cropped, with the default avatar as placeholder and on error.
                    Glide.with(applicationContext)
                        .load(bean.avatar)
                        .apply(
                            RequestOptions().circleCrop().placeholder(R.mipmap.icon_default_avatar)
                                .error(R.mipmap.icon_default_avatar)
                        )
                        .into(if (bean.orientation == 0) item.findViewById<View>(R.id.ivLeft) as ImageView else item.findViewById<View>(
                            R.id.ivRight
                        ) as ImageView)
                    // Badges appear only after loadGroupInfo has filled managerUids. Index 0 is
                    // the owner and the rest are supervisors, each with its own background and
                    // label, and any other sender gets the ordinary style.
                    if (managerUids == null || managerUids!!.isEmpty()) {
                        item.findViewById<View>(R.id.message_item_name_icon).visibility = View.GONE
                    } else {
                        item.findViewById<View>(if (bean.orientation == 1) R.id.message_item_name_icon_right else R.id.message_item_name_icon).visibility =
                            View.VISIBLE
                        item.findViewById<View>(if (bean.orientation != 1) R.id.message_item_name_icon_right else R.id.message_item_name_icon).visibility =
                            View.GONE
                        val view =
                            item.findViewById<TextView>(if (bean.orientation == 1) R.id.message_item_name_icon_right else R.id.message_item_name_icon)
                        // The badge sits on the right icon for orientation 1 and on the left one
                        // otherwise. The other icon is hidden.
                        val badgeId = if (bean.orientation == 1) R.id.message_item_name_icon_right else R.id.message_item_name_icon
                        val badgeText = try {
                            if (managerUids!![0] == bean.from) {
                                item.findViewById<View>(badgeId)
                                    .setBackgroundResource(R.drawable.shape_r_4_round_ecc149)
                                "群主"
                            } else if (managerUids!!.contains(bean.from)) {
                                item.findViewById<View>(badgeId)
                                    .setBackgroundResource(R.drawable.shape_r_4_round_6cd9a3)
                                "管理员"
                            } else {
                                item.findViewById<View>(badgeId)
                                    .setBackgroundResource(R.drawable.shape_r_4_round_74b3ff)
                                "普通"
                            }
                        } catch (e: Exception) {
                            item.findViewById<View>(badgeId)
                                .setBackgroundResource(R.drawable.shape_r_4_round_74b3ff)
                            "普通"
                        }
                        view.text = badgeText
                    }
                    // Orientation 0 aligns the row left. Any other value aligns it right.
                    if (bean.orientation == 0) {//left
                        (item.findViewById<View>(R.id.message_item_name_layout) as LinearLayout).gravity =
                            Gravity.START
                        lp.gravity = Gravity.LEFT
                        item.findViewById<View>(R.id.ivLeft).visibility = View.VISIBLE
                        item.findViewById<View>(R.id.ivRight).visibility = View.GONE
                    } else {
                        (item.findViewById<View>(R.id.message_item_name_layout) as LinearLayout).gravity =
                            Gravity.END
                        item.findViewById<View>(R.id.ivLeft).visibility = View.GONE
                        item.findViewById<View>(R.id.ivRight).visibility = View.VISIBLE
                        lp.gravity = Gravity.RIGHT
                    }
                }
                // This runs after the notice branch, so it decides the final name-row visibility:
                // shown for keys containing "group", including notice rows, and hidden otherwise.
                if (chatKey?.contains("group") == true) {
                    item.findViewById<View>(R.id.message_item_name_layout).visibility = View.VISIBLE
                } else {
                    item.findViewById<View>(R.id.message_item_name_layout).visibility = View.GONE
                }
                val selectable = bean.content_type == "file"
                        || bean.content_type == "txt"
                        || bean.content_type == "img"
                        || bean.content_type == "voice"
                        || bean.content_type == "video"
                // Checkboxes appear only in multi-select mode and only on selectable types. The
                // overlay is shown for every row in that mode, and its click toggles selection.
                item.findViewById<View>(R.id.checkbox).visibility =
                    if (!selectable || !isMultiSelectModel) View.GONE else View.VISIBLE
                item.findViewById<View>(R.id.viewLayer).visibility =
                    if (isMultiSelectModel) View.VISIBLE else View.GONE
                item.findViewById<View>(R.id.checkbox).isSelected = bean.isChecked
                val container = item.findViewById<View>(R.id.message_item_content) as FrameLayout
                // The content view is rebuilt on every bind. refreshItem and refreshAudio depend
                // on it being child 0 of this container.
                container.removeAllViews()
                // A notice sub_type takes precedence over content_type. Unknown types get a blank
                // View, which the refresh loops skip.
                val msgBody: View = if (bean.sub_type == "notice") {
                    MsgNotify(this@SearchChatListActivity, bean)
                } else {
                    when (bean.content_type) {
                        "txt" -> MsgText(
                            this@SearchChatListActivity,
                            bean, adminBean = manager
                        )
                        "group_notice" -> MsgGroupNotice(this@SearchChatListActivity, bean)
                        "img" -> MsgPhoto(
                            this@SearchChatListActivity,
                            bean, false, false, null, manager
                        )
                        "voice" -> MsgAudio(
                            this@SearchChatListActivity,
                            bean, audioPlay, adminBean = manager
                        )
                        "video" -> MsgVideo(
                            this@SearchChatListActivity,
                            bean, false, manager, null
                        )
                        "file" -> MsgFile(
                            this@SearchChatListActivity,
                            bean, adminBean = manager
                        )
                        else -> View(this@SearchChatListActivity)
                    }
                }
                container.addView(msgBody)
                // Both avatars open the sender's details with the sender uid.
                item.findViewById<View>(R.id.ivLeft).setOnClickListener {
                    startActivity<UserDetailsActivity>("uid" to bean.from)
                }
                item.findViewById<View>(R.id.ivRight).setOnClickListener {
                    startActivity<UserDetailsActivity>("uid" to bean.from)
                }
                item.findViewById<View>(R.id.viewLayer).setOnClickListener {
                    onSelectItem(
                        bean,
                        holder
                    )
                }
                // Each holder is recorded only once, even though rows are rebound many times.
                if (!mHolders.contains(holder)) mHolders.add(holder)
            }
        }
        val recyclerView = findViewById<RecyclerView>(R.id.lv_message_list)
        recyclerView.adapter = adapter
        // A chat is treated as a group chat when its key contains "group". This sets isGroupChat
        // for onRemoveConfirmed and starts the group info request that feeds the badges.
        if (chatKey?.contains("group") == true) { isGroupChat = true; loadGroupInfo(0) }
    }


    override fun initListener() {
        // A pull loads the next page. onMessagesLoaded clears the spinner.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { loadMore() }
        findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener { onBackClick(it) }
        audioPlay.setListener(object : PlayListener {
            override fun onStop() {
                audioPlay.current()?.let { it.isPlay = false }
                adapter.refreshAudio(false)
            }

            // After a clip ends, the loop walks from the finished row toward index 0 and checks
            // that row first. It plays the first incoming, unplayed voice message it finds. For
            // example, if row 5 finished, row 4 is text and row 3 is unplayed incoming voice, row
            // 3 plays and the loop stops. If no row qualifies, the loop ends after index 0 and
            // nothing plays.
            override fun onCompletion() {
                audioPlay.current()?.let { it.isPlay = false }
                val index = mData.indexOf(audioPlay.current())
                if (index >= 0) {
                    var currentIndex = index
                    do {
                        val nextIndex = currentIndex - 1
                        if (mData[currentIndex].content_type == "voice"
                            && !mData[currentIndex].isVoicePlay
                            && mData[currentIndex].orientation == 0
                        ) {
                            // The message is flagged and saved before playback, so a later
                            // completion will not pick it again.
                            mData[currentIndex].isVoicePlay = true
                            val dbDao = DbDao.getInstance(applicationContext)
                            dbDao?.run {
                                val currentBean = mData[currentIndex]
                                updateMsg(currentBean)
                            }
                            audioPlay.setCurrent(mData[currentIndex])
                            val currentBean = mData[currentIndex]
                            // Playback path order: an existing local file is used first, then a
                            // remote address mapped through toLocalPath, then content as it
                            // stands.
                            val audioPath = if (!TextUtils.isEmpty(currentBean.localAudioPath) && File(
                                    currentBean.localAudioPath
                                ).exists()
                            ) currentBean.localAudioPath else if (AudioPathHelper.isRemoteUrl(
                                    currentBean.content
                                )
                            ) toLocalPath(
                                currentBean.content
                            ) else currentBean.content
                            audioPlay.play(audioPath)
                            // The voice-call stream is used when this user's "modelEar" preference
                            // is set or sensorState() is neither 1 nor 0. The music stream is used
                            // otherwise.
                            audioPlay.setOutput(
                                if (SpHelper.getBoolean(
                                        this@SearchChatListActivity,
                                        "modelEar" +
                                                App.userId, false
                                    ) || (sensorState() != 1 && sensorState() != 0)
                                ) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC

                            )
                            break
                        }
                        currentIndex = nextIndex
                    } while (nextIndex >= 0)
                }
                adapter.refreshAudio(false)
            }

            // Errors only clear the play flag and redraw. Exceptions thrown while doing so are
            // swallowed.
            override fun onError(errorMsg: String) {
                try {
                    audioPlay.current()?.let { it.isPlay = false }
                    adapter.refreshAudio(false)
                } catch (e: Exception) {
                }
            }

            // The play flag is set when the player is prepared rather than when play is called, so
            // rows show playing only once audio can start.
            override fun onPrepared() {
                audioPlay.current()?.let { it.isPlay = true }
                adapter.refreshAudio(false)
            }
        })
        findViewById<TextView>(R.id.tvCancel).setOnClickListener(::onCancelClick)
        findViewById<TextView>(R.id.tvForward).setOnClickListener(::onForwardClick)
        findViewById<TextView>(R.id.tvDel).setOnClickListener(::onDeleteClick)
    }

    override fun initView() {
        val layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, true).apply {//消息逆向显示
                stackFromEnd = true//从底部开始
                reverseLayout = true
            }
        findViewById<RecyclerView>(R.id.lv_message_list).layoutManager = layoutManager
    }

    override fun getLayoutId(): Int = R.layout.activity_search_chat_result

    /**
     * Both branches stop active playback. They differ only in the stream set for the next play:
     * music when focusChange is 1, voice call otherwise.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        if (focusChange == 1) {
            if (audioPlay.isPlaying) {
                audioPlay.stop()
                audioPlay.setOutput(AudioManager.STREAM_MUSIC)
            }
        } else {
            if (audioPlay.isPlaying) {
                audioPlay.stop()
                audioPlay.setOutput(AudioManager.STREAM_VOICE_CALL)
            }
        }
    }

    /**
     * 打开图片/视频预览
     */
    override fun previewMedia(bean: MsgBean?, type: Int) {
        // The index counts only image and video rows in mData. The preview screen gets the chat
        // key and that index, not the list, and a bean absent from the list gives -1.
        val mediaList = mData.filter { it.content_type == "img" || it.content_type == "video" }
        startActivity<MediaShowPicActivity>("key" to chatKey, "index" to mediaList.indexOf(bean))
        overridePendingTransition(R.anim.act_enter_alpha, 0)
    }

    /**
     * 收藏消息
     */
    override fun collectMsg(bean: MsgBean?) {
        // A null bean is ignored. Group messages pass to_name to collectMsg, and a result of -1
        // means failure.
        if (bean != null) {
            DbDao.getInstance(applicationContext)
                ?.collectMsg(bean, if (bean.type == "group") bean.to_name else null)
                ?.let {
                    if (it == -1L) {
                        showToast("收藏失败")
                    } else {
                        showToast("收藏成功")
                    }
                } ?: showToast("")
        }
    }

    /**
     * 转发单条消息
     */
    override fun forwardMsg(bean: MsgBean?) {
        // The single message travels as the "data" extra, the same key initData reads a MsgBean
        // from.
        startActivity<ForwardActivity>("data" to bean)
    }

    /******
     * 移除消息
     */
    override fun deleteMsg(msgBean: MsgBean?) {
        removeMessage(msgBean)
    }

    /**
     * Wired headsets, Bluetooth SCO and Bluetooth A2DP outputs count as a headset. Other routes
     * defer to the base class.
     */
    override fun isHeadsetConnected(): Boolean {
        val audioDevices = audioPlay.audioRoute.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        if (audioDevices != null && audioDevices.isNotEmpty()) {
            for (deviceInfo in audioDevices) {
                if ((deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) || (deviceInfo.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) || (deviceInfo.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)) {
                    return true
                }
            }
        }
        return super.isHeadsetConnected()
    }

    /**
     * Id of the last row loaded, which loadMore uses to fetch the page after it.
     */
    private var lastMsgId: Long? = null

    /**
     * The database row is deleted only when the bean has a mid, and the event is posted only if
     * the bean was at index 0. The list removal and full refresh below run even when the bean or
     * its mid is null.
     */
    private fun removeMessage(bean: MsgBean?) {
        bean?.let {
            val mid = bean.mid
            if (mid != null) {
                val dbDao = DbDao.getInstance(applicationContext)
                dbDao?.deleteByMid(mid)
                if (mData.indexOf(bean) == 0)
                //如果是第一条消息，更新缓存消息
                    EventBus.getDefault().post(
                        GroupMsg(
                            7,
                            toId!!,
                            chatType = "group"
                        )
                    )
            }
        }
        mData.remove(bean)
        adapter.notifyDataSetChanged()
    }

    /**
     * 加载下一页数据
     */
    private fun loadMore() {
        // Requests 20 rows after lastMsgId and delivers them on the main thread. Both chatKey and
        // lastMsgId are force-unwrapped.
        DbDao.getInstance(applicationContext)
            ?.queryMsgPage(chatKey!!, lastId = lastMsgId!!, limit = 20)
            ?.list()?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                onMessagesLoaded(it)
            }
    }

    /**
     * 消息加载完成
     */
    private fun onMessagesLoaded(messages: List<MsgBean>) {
        // A full page of 20 or more advances the cursor. A shorter page, including an empty one,
        // is taken as the end and disables pull-to-refresh. For example, 20 rows keep paging on,
        // while 7 rows stop it.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        mData.addAll(messages)
        adapter.notifyDataSetChanged()
        if (messages.size >= 20)
            lastMsgId = messages[messages.size - 1].id
        else
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
    }

    /**
     * Back first leaves multi-select mode and consumes the key. Only outside that mode does it
     * fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMultiSelectModel) {
                exitSelectModel()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Playback stops whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (audioPlay.isPlaying) {
            audioPlay.stop()
        }
    }

    /******
     * 撤回我发送给好友或群的消息
     */
    override fun withdrawMsg(bean: MsgBean?) {
        // Nothing is sent without a bean and a non-empty mid. The form posts to, type "2" and mid
        // to "revoke", and RevokeCallback applies the result.
        if (bean == null) return
        if (TextUtils.isEmpty(bean.mid)) return
        FormBody.Builder()
            .add("to", toId.toString())
            .add("type", "2")
            .add("mid", bean.mid)
            .build().let {
                OkClientHelper.post2(
                    this,
                    "revoke",
                    it,
                    BaseResData::class.java,
                    RevokeCallback(bean, this)
                )
            }
    }

    /**
     * 展示删除确认弹窗
     */
    override fun deleteAllMsg(bean: MsgBean?) {
        // On confirm, onRemoveConfirmed deletes locally and, for group chats, on other devices
        // too.
        ConfirmDialog(this)
            .setMessage("是否从其他设备删除这条消息？", "删除")
            .setOnConfirm { onRemoveConfirmed(bean, it) }
            .show()
    }

    override fun quoteMsg(bean: MsgBean?) {
    }

    override fun handleText(text: String?) {
    }

    /**
     * A nested class, so it holds the bean and activity it needs explicitly. On code 200 it
     * rewrites the bean in place as a notice with fixed text, saves it and refreshes, so convert
     * then renders it with MsgNotify. Any other code shows the server message, and failures are
     * ignored.
     */
    class RevokeCallback(
        private val bean: MsgBean,
        private val activity: SearchChatListActivity
    ) : HttpCallback {
        override fun onSuccess(resBean: Any?) {
            val response = resBean as BaseResData
            if (response.code == 200) {
                bean.content_type = "notice"
                bean.sub_type = "notice"
                bean.content = "此消息已撤回"
                DbDao.getInstance(activity.applicationContext)?.updateMsg(bean)
                activity.adapter.notifyDataSetChanged()
            } else {
                activity.showToast(response.msg)
            }
        }

        override fun onFailure(error: Any?) {
        }
    }

    /**
     * Set only in initData, and checked by onRemoveConfirmed before it asks other devices to
     * delete.
     */
    private var isGroupChat = false

    /** 是否在多选模式中  */
    private var isMultiSelectModel = false

    /** 所有消息中选中的条数  */
    private var selectedCount = 0


    /** 群主及管理员的uid，第一个为群主  */
    private var managerUids: ArrayList<String>? = null

    /**
     * Passed as adminBean to the text, photo, voice, video and file message views built in
     * convert.
     */
    private var manager: AdminBean? = null

    /**
     * 加载群信息
     */
    private fun loadGroupInfo(times: Int) {
        // Fetches "detail_group/" plus toId. On code 200 with data, managerUids is rebuilt with
        // the owner first and then any supervisors, and all rows are rebound to show badges.
        // Failures leave badges hidden.
        OkClientHelper.get2(this, "detail_group/" + toId, GroupInfoData::class.java,
            object : HttpCallback {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(resBean: Any?) {
                    val response = resBean as GroupInfoData
                    if (response.code == 200) {
                        if (managerUids != null) managerUids!!.clear()
                        val data = response.data
                        data?.let {
                            val ownerUid = data.manager_uid//群主
                            this@SearchChatListActivity.managerUids = arrayListOf<String>(ownerUid)
                            val superviseList = it.supervise_uid
                            if (superviseList != null) {//管理员
                                (this@SearchChatListActivity.managerUids)?.addAll(superviseList)
                            }
                            adapter.notifyDataSetChanged()
                        }
                    }
                }

                override fun onFailure(resBean: Any?) {
                }

            })
    }

    /**
     * 进入多选模式
     */
    override fun selectMultiple() {
        // The counter starts at 1, the mode flag is set, and a full rebind shows checkboxes and
        // overlays.
        selectedCount = 1
        isMultiSelectModel = true
        adapter.notifyDataSetChanged()
        findViewById<View>(R.id.tvCancel).visibility = View.VISIBLE
        // The bottom bar slides 120dp down over 120 ms. When that ends it becomes visible, its
        // buttons go to full alpha and it slides up from 50dp to rest over 220 ms.
        val animator = ObjectAnimator
            .ofFloat(
                findViewById<LinearLayout>(R.id.bottomLayout),
                "translationY",
                0f,
                CommonUtils.dp2px(this, 120f).toFloat()
            )
            .setDuration(120)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                findViewById<LinearLayout>(R.id.bottomLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvDel).alpha = 1f
                findViewById<TextView>(R.id.tvForward).alpha = 1f
                ObjectAnimator
                    .ofFloat(
                        findViewById<LinearLayout>(R.id.bottomLayout),
                        "translationY",
                        CommonUtils.dp2px(this@SearchChatListActivity, 50f).toFloat(),
                        0f
                    )
                    .setDuration(220)
                    .start()
            }
        })
        animator.start()
        findViewById<TextView>(R.id.tvLeftRemainCount).text = Html.fromHtml(
            String.format(
                resources.getString(R.string.string_selected_msg_count),
                selectedCount
            )
        )
    }

    /**
     * 退出已选定的多选模式
     */
    private fun exitSelectModel() {
        // Every checked row is unchecked before the rebind, so no checkbox stays selected. The
        // bar's translation is reset instantly with a zero-length animation.
        val items = mData.filter { it.isChecked }
        items.forEach { it.isChecked = false }
        isMultiSelectModel = false
        adapter.notifyDataSetChanged()
        findViewById<View>(R.id.tvCancel).visibility = View.GONE
        findViewById<LinearLayout>(R.id.bottomLayout).visibility = View.GONE
        ObjectAnimator
            .ofFloat(
                findViewById<LinearLayout>(R.id.bottomLayout),
                "translationY",
                0f
            )
            .setDuration(0)
            .start()
    }


    /**
     * 点击返回键
     */
    private fun onBackClick(v: View) {
        finish()
    }

    /**
     * 点击取消按钮
     */
    private fun onCancelClick(v: View) {
        exitSelectModel()
    }


    /**
     * 点击合并转发按钮
     */
    private fun onForwardClick(v: View) {
        // Alpha below 1f means nothing is selected, so the tap is ignored.
        if (v.alpha != 1f) return
        val selectedItems = mData.filter { it.isChecked }
        // The selected messages go to the forward screen as one comma-joined string of mids, under
        // "forwards".
        startActivity<ForwardActivity>("forwards" to selectedItems.joinToString(",") { it.mid })
        exitSelectModel()
    }
    private fun onDeleteClick(v: View) {
        if (v.alpha != 1f) return
        ConfirmDialog(this)
            .setMessage("是否确认删除？", "删除")
            .setOnConfirm { deleteSelected(it) }
            .show()
    }
    /**
     * 删除当前选中的消息列表
     */
    private fun deleteSelected(view: View) {
        // The checked rows are copied first, so the same items are removed from the list and
        // deleted from the database. exitSelectModel's notify then redraws the list.
        val deleteList = ArrayList(mData.filter { it.isChecked })
        mData.removeAll(deleteList)
        DbDao.getInstance(applicationContext)?.deleteMsgs(deleteList)
        exitSelectModel()
    }

    /**
     * 删除消息，并从其他设备删除
     */
    private fun onRemoveConfirmed(bean: MsgBean?, view: View) {
        // The local removal happens first. Deletion on other devices is requested only for group
        // chats, and any exception from it, including a null toId or bean, is swallowed.
        removeMessage(bean)
        try {
            if (isGroupChat) deleteGroupMsgOnOtherDevices(this, toId!!, bean!!.mid)
        } catch (e: Exception) {

        }
    }

}
