/*
 * Shows the comments on one item, named by the intent's "id". Replies appear in a nested list
 * under one expanded top-level comment at a time. NewsPresenter does the loading and posting and
 * answers through the NewsView callbacks below. Those callbacks change commentList, replyList and
 * each CommentBean's childList, expand and loading fields, then notify the two adapters. Whichever
 * top-level row binds as expanded refills the shared replyList and becomes expandedComment. tvSend
 * posts a reply when replyBean is set and a top-level comment otherwise. A KeyboardHeightWatcher
 * resizes a placeholder view, and initListener relies on initView having created that watcher
 * first.
 */
package com.meltabex.station01.module.news

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseEmptyActivity
import com.meltabex.station01.entity.CommentBean
import com.meltabex.station01.entity.LikeBean
import com.meltabex.station01.entity.MemberUser
import com.meltabex.station01.entity.NewsBean
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.extension.formatCount

import app.attrs.ViewIds
import lib.app.base.event.CommentCountChangedEvent
import app.common.base.module.login.requireLogin
import news.NewsPresenter
import app.common.base.module.news.contract.NewsView
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import lib.app.base.util.CacheUtils
import lib.app.base.util.DeviceUtils
import app.shared.common.util.TimeFormat
import lib.app.base.widget.keyboard.KeyboardHeightWatcher
import app.display.base.metrics.DensityHolder

import okhttp3.FormBody

import org.greenrobot.eventbus.EventBus

class CommentListActivity : BaseEmptyActivity(), NewsView {

    /**
     * Holds top-level comments only (pid "0") and backs mAdapter; comments the user posts are
     * inserted at index 0.
     */
    private val commentList: MutableList<CommentBean> by lazy { mutableListOf() }
    private lateinit var mAdapter: BaseCommentAdapter<CommentBean>
    /**
     * Rows whose member_id equals this value show the tvAuthor badge, in both adapters.
     */
    private var memberId: String? = null
    private val presenter by lazy { NewsPresenter(this, this) }
    /**
     * Passed to loadComments, sent as list_id with every post, and carried by
     * CommentCountChangedEvent.
     */
    private var listId: String? = null
    /**
     * The reply target. A row's reply tap sets it and onKeyboardHidden clears it, so a reply
     * target lasts only while the keyboard stays open.
     */
    private var replyBean: CommentBean? = null
    /**
     * Filled on the first successful post from the "userCache" entry, then reused to fill in the
     * author of later posted comments.
     */
    private var currentUser: ExtUserBean? = null
    /**
     * The one top-level comment whose replies currently fill replyList; null when no row is
     * expanded.
     */
    private var expandedComment: CommentBean? = null
    private lateinit var replayAdapter: BaseCommentAdapter<CommentBean>
    private lateinit var keyboardWatcher: KeyboardHeightWatcher
    /**
     * A single list shared by every top-level row, so only one row can show replies at a time;
     * each expanding bind clears and refills it.
     */
    private val replyList: MutableList<CommentBean> by lazy { mutableListOf() }

    override fun getLayoutId(): Int = R.layout.activity_video_comment_list
    override fun initData() {}
    @SuppressLint("SetTextI18n")
    override fun initView() {
        // 初始化键盘高度监听器
        keyboardWatcher = KeyboardHeightWatcher(window.decorView)

        listId = intent.getStringExtra("id")
        memberId = intent.getStringExtra("memberId")
        val comments = intent.getStringExtra("comments")
        // The tag keeps the bare count string, for example "12", which updateCommentCount parses
        // and increments; the text shows it in the heading.
        findViewById<TextView>(ViewIds.tvCommentCount).let {
            it.tag = comments ?: "0"
            it.text = "全部评论（${comments ?: "0"}）"
        }
        // Binds one top-level comment: avatar, like state, author badge, timestamp, like count and
        // the expand/collapse section for its replies.
        mAdapter = object : BaseCommentAdapter<CommentBean>(this, R.layout.item_comment, commentList) {
            @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
            override fun convert(helper: ViewHolder, item: CommentBean) {
                val author = item.memberid
                Glide.with(this@CommentListActivity).load(author?.face)
                    .apply(
                        RequestOptions().placeholder(R.mipmap.icon_default_avatar)
                            .error(R.mipmap.icon_default_avatar)
                    )
                    .apply(RequestOptions().placeholder(R.mipmap.icon_default_avatar))
                    .into(helper.getImageView(R.id.ivAvatar))
                // A comment counts as liked by the user when its LikeBean's likes field is "1";
                // the selected state drives the like icon.
                helper.getView(R.id.linearCommentZan).isSelected = item.likes?.likes == "1"
                helper.getView(R.id.tvAuthor).visibility =
                    if (item.member_id == memberId) View.VISIBLE else View.GONE
                // The expand section shows only when the comment reports at least one reply.
                helper.getView(R.id.constraintContent).visibility = if (item.comments > 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                helper.getTextView(R.id.tvComment).text = item.content
                helper.getTextView(R.id.tvName).text = author?.username
                helper.getTextView(R.id.tvCommentTime).text = TimeFormat.format(
                    try {
                        // created_at is read as whole seconds; a null or non-numeric value falls
                        // back to 0 instead of failing the bind.
                        item.created_at!!.toInt()
                    } catch (e: Exception) {
                        0
                    }
                )
                // is_like carries the like count here; applyLike raises or lowers it as a numeric
                // string.
                helper.getTextView(R.id.tvCommentZanCount).text = item.is_like?.formatCount()
                // A row shows as expanded if onQuoteCommentsLoaded flagged it (expand) or it is
                // the remembered expandedComment, so it stays expanded when the view is recycled
                // and rebound.
                if (item.expand || expandedComment == item) {
                    helper.getView(R.id.recyclerViewPid).visibility = View.VISIBLE
                    expandedComment = item
                    val childList = item.childList
                    // Replies left over from a row expanded earlier are removed before this row's
                    // childList is copied in.
                    if (replyList.isNotEmpty()) {
                        replyList.clear()
                        replayAdapter.notifyDataSetChanged()
                    }
                    if (childList != null) {
                        replyList.addAll(childList)
                        (helper.getView(R.id.recyclerViewPid) as RecyclerView).apply {
                            layoutManager = LinearLayoutManager(this@CommentListActivity)
                            adapter = replayAdapter
                        }
                        helper.getView(R.id.ivExpandComment).rotation = 180f
                        helper.getTextView(R.id.tvExpandComment).text = "收起${item.comments}条评论"
                    }
                } else {
                    helper.getView(R.id.ivExpandComment).rotation = 0f
                    helper.getTextView(R.id.tvExpandComment).text = "展开${item.comments}条评论"
                    helper.getView(R.id.recyclerViewPid).visibility = View.GONE
                }
                // Focuses the input, opens the keyboard and marks this comment as the reply target
                // for the next send.
                helper.getTextView(R.id.tvReplay).setOnClickListener {
                    findViewById<EditText>(ViewIds.etComment).requestFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(findViewById(ViewIds.etComment), 0)
                    replyBean = item
                }
                // Likes are sent only after requireLogin passes; the result comes back in
                // onCommentLiked.
                helper.getView(R.id.linearCommentZan).setOnClickListener {
                    if (requireLogin()) {
                        presenter.likeComment(item.id)
                    }
                }
                // Replies not yet loaded are fetched first. Loaded replies toggle: a visible list
                // collapses, and a hidden one expands after the row expanded before it is rebound.
                helper.getView(R.id.constraintContent).setOnClickListener {
                    if (item.childList.isNullOrEmpty()) {
                        // loading works as a flag: 1 while a request is in flight, so repeated
                        // taps only show a toast. onQuoteCommentsLoaded sets it back to 0.
                        if (item.loading == 0) {
                            presenter.loadQuoteComments(item.id)
                            item.loading = 1
                        } else {
                            showToast("加载中...")
                        }
                    } else {
                        // Clearing every expand flag means rebinds depend only on expandedComment
                        // from here on.
                        collapseAllReplies()
                        if (helper.getView(R.id.recyclerViewPid).visibility == View.VISIBLE) {
                            replyList.clear()
                            helper.getView(R.id.recyclerViewPid).visibility = View.GONE
                            (helper.getView(R.id.recyclerViewPid) as RecyclerView).adapter = null
                            helper.getView(R.id.ivExpandComment).rotation = 0f
                            helper.getTextView(R.id.tvExpandComment).text = "展开${item.comments}条评论"
                            expandedComment = null
                        } else {
                            // The rebind runs later, after expandedComment below already points to
                            // this item, so the previous row binds collapsed because its expand
                            // flag is false.
                            if (expandedComment != item && expandedComment != null) {
                                // 将前一个展开项的状态更新为未展开
                                mAdapter.notifyItemChanged(commentList.indexOf(expandedComment))
                            }
                            helper.getView(R.id.recyclerViewPid).visibility = View.VISIBLE
                            expandedComment = item
                            val recycler = helper.getView(R.id.recyclerViewPid) as RecyclerView
                            replyList.clear()
                            item.childList?.let { replyList.addAll(it) }
                            recycler.apply {
                                layoutManager = LinearLayoutManager(this@CommentListActivity)
                                adapter = replayAdapter
                            }
                            replayAdapter.notifyDataSetChanged()
                            helper.getView(R.id.ivExpandComment).rotation = 180f
                            helper.getTextView(R.id.tvExpandComment).text = "收起${item.comments}条评论"
                        }
                    }
                }
            }
        }
        findViewById<RecyclerView>(ViewIds.recyclerComment).adapter = mAdapter
        // Binds one reply. It hides the expand section and the reply button, so replies nest only
        // one level deep, but keeps liking.
        replayAdapter = object : BaseCommentAdapter<CommentBean>(this, R.layout.item_comment, replyList) {
            override fun convert(helper: ViewHolder, item: CommentBean) {
                val author = item.memberid
                Glide.with(this@CommentListActivity).load(author?.face)
                    .apply(RequestOptions().placeholder(R.mipmap.icon_default_avatar).error(R.mipmap.icon_default_avatar))
                    .into(helper.getImageView(R.id.ivAvatar))
                helper.getView(R.id.linearCommentZan).isSelected = item.likes?.likes == "1"
                helper.getView(R.id.tvAuthor).visibility =
                    if (item.member_id == memberId) View.VISIBLE else View.GONE
                helper.getView(R.id.constraintContent).visibility = View.GONE
                helper.getTextView(R.id.tvComment).text = item.content
                helper.getTextView(R.id.tvName).text = author?.username
                helper.getTextView(R.id.tvCommentTime).text = TimeFormat.format(
                    try {
                        item.created_at!!.toInt()
                    } catch (e: Exception) {
                        0
                    }
                )
                helper.getTextView(R.id.tvCommentZanCount).text = item.is_like?.formatCount()
                helper.getTextView(R.id.tvReplay).visibility = View.INVISIBLE
                helper.getView(R.id.linearCommentZan).setOnClickListener {
                    if (requireLogin()) {
                        presenter.likeComment(item.id)
                    }
                }
            }
        }
        // The first load; results arrive in onCommentsLoaded.
        presenter.loadComments(listId)
    }

    override fun initListener() {
        findViewById<ConstraintLayout>(ViewIds.layoutBack).setOnClickListener {
            finish()
        }

        // Blank input only shows a toast. Otherwise, after login, it posts a reply or a top-level
        // comment and the result arrives in onQuoteCommentPushed or onCommentPushed.
        findViewById<TextView>(ViewIds.tvSend).setOnClickListener {
            val etComment = findViewById<EditText>(ViewIds.etComment)
            if (etComment.text.toString().trim().isEmpty()) {
                showToast("请输入您的观点")
            } else if (requireLogin(true)) {
                // Replies send member_id plus the target comment's id; top-level comments send the
                // user id as uid instead.
                if (replyBean != null) {
                    presenter.pushQuoteComment(
                        FormBody.Builder().add("list_id", listId.toString()).add("member_id", App.userId ?: "")
                            .add("content", etComment.text.toString().trim())
                            .add("id", replyBean?.id.toString()).build()
                    )
                } else {
                    presenter.pushComment(
                        FormBody.Builder().add("list_id", listId.toString())
                            .add("uid", App.userId ?: "")
                            .add(
                                "content", etComment.text.toString().trim()
                            ).build()
                    )
                }

                // Hiding the keyboard leads to onKeyboardHidden, which clears replyBean, and the
                // input is then emptied for the next comment.
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(etComment.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                // 隐藏键盘后重置编辑框
                etComment.setText("")
            }
        }

        // 设置键盘监听器
        keyboardWatcher.setKeyboardListener(object : KeyboardHeightWatcher.KeyboardListener {
            // Gives the placeholder under the input the keyboard height, less the status bar and,
            // usually, the navigation bar. It also switches the input into its editing layout.
            override fun onKeyboardHeightChanged(height: Int, isVisible: Boolean) {
                val navigationBarHeight = DensityHolder.getNavBarHeight(this@CommentListActivity)
                val statusBarHeight = DensityHolder.getStatusBarHeight(this@CommentListActivity)

                // 计算键盘高度（减去导航栏和状态栏）
                val navBar = if (DeviceUtils.isFsgNavBarDevice() && Settings.Global.getInt(
                        contentResolver,
                        "force_fsg_nav_bar",
                        0
                    ) != 0
                ) 0 else navigationBarHeight
                // Example: height 900, nav bar 120, status bar 60 gives 720; on the listed device
                // brands with the keyboard visible the nav bar isn't subtracted, giving 840.
                val keyboardHeight = height -
                        (if ((DeviceUtils.isXiaomiDevice() || DeviceUtils.isOppoDevice() || DeviceUtils.isVivoDevice() || DeviceUtils.isHuaweiDevice()) && isVisible) 0 else navBar) -
                        statusBarHeight
                // 更新占位视图的高度
                findViewById<View>(ViewIds.viewKeyboardPlaceholder).layoutParams.height = keyboardHeight

                // While typing, the clear icon hides, the input stretches to full width and the
                // send button appears.
                findViewById<ImageView>(ViewIds.ivClearInput).visibility = View.GONE
                findViewById<EditText>(ViewIds.etComment).layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // 显示"发布"按钮
                findViewById<TextView>(ViewIds.tvSend).visibility = View.VISIBLE

            }

            // Sets the placeholder height back to 0 and drops any reply target. The compact input
            // layout returns only when the input is blank, so a draft keeps the send button
            // visible.
            override fun onKeyboardHidden() {
                // 键盘隐藏时将占位视图高度设为0
                findViewById<View>(ViewIds.viewKeyboardPlaceholder).layoutParams.height = 0
                replyBean = null
                val etComment = findViewById<EditText>(ViewIds.etComment)
                if (etComment.text.toString().trim().isEmpty()) {
                    findViewById<ImageView>(ViewIds.ivClearInput).visibility = View.VISIBLE
                    // 恢复宽度
                    etComment.layoutParams =
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    // 隐藏"发布"按钮
                    findViewById<TextView>(ViewIds.tvSend).visibility = View.GONE
                }
            }
        })
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCommentsLoaded(comments: List<CommentBean>?) {
        // Appends to commentList without clearing it. Only replies whose pid matches a top-level
        // id get attached. Example: A(id 1, pid 0), B(pid 1), C(pid 1) gives commentList [A] and
        // A.childList [B, C].
        comments?.apply {
            // 1. 加载一级评论
            commentList.addAll(filter { it.pid == "0" })
            val parentIds = filter { it.pid != "0" }.map { it.pid }
            parentIds.distinct().forEach { parentId ->
                commentList.find { it.id == parentId }?.apply {
                    childList = comments.filter { it.pid == parentId }
                }
            }
        }

        mAdapter.notifyDataSetChanged()
        // With no top-level comments, the empty-state views replace the list.
        if (commentList.isEmpty()) {
            findViewById<ImageView>(ViewIds.ivEmpty).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(ViewIds.layoutEmpty).visibility = View.VISIBLE
            findViewById<RecyclerView>(ViewIds.recyclerComment).visibility = View.GONE
        }
    }

    /**
     * Adds the user's new top-level comment to the top of the list, leaves the empty state and
     * increases the count.
     */
    override fun onCommentPushed(comment: CommentBean?) {
        findViewById<ImageView>(ViewIds.ivEmpty).visibility = View.GONE
        findViewById<ConstraintLayout>(ViewIds.layoutEmpty).visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.recyclerComment).visibility = View.VISIBLE
        comment?.apply {
            // The timestamp is set locally in seconds, the same unit the adapters parse from
            // created_at.
            created_at = (System.currentTimeMillis() / 1000).toString()
            // The author is built from the cached profile, since the adapters read avatar and name
            // from memberid.
            currentUser = currentUser ?: CacheUtils.getObject(this@CommentListActivity, "userCache", ExtUserBean::class.java)
            val member = MemberUser().apply {
                face = currentUser?.avatar
                username = currentUser?.nickname
                member_id = currentUser?.uid
            }
            memberid = member
            commentList.add(0, this)
            mAdapter.notifyItemInserted(0)
            findViewById<RecyclerView>(ViewIds.recyclerComment).scrollToPosition(0)
            updateCommentCount()
        }
        if (findViewById<ConstraintLayout>(ViewIds.layoutEmpty).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(ViewIds.layoutEmpty).visibility = View.GONE
        }
    }

    override fun onQuoteCommentPushed(comment: CommentBean?) {
        comment?.apply {
            created_at = (System.currentTimeMillis() / 1000).toString()
            currentUser = currentUser ?: CacheUtils.getObject(
                this@CommentListActivity, "userCache", ExtUserBean::class.java
            )
            val member = MemberUser().apply {
                face = currentUser?.avatar
                username = currentUser?.nickname
                member_id = currentUser?.uid
            }
            memberid = member
            // pid is the parent comment's id. Only a reply whose parent is in commentList updates
            // its parent's reply count and reply list.
            commentList.find { it.id == pid }?.let { currentComment ->
                currentComment.comments += 1
                // When the replies were never loaded, childList is null and only the count rises;
                // the new reply shows after the next load.
                if (currentComment.childList != null) {
                    // An ArrayList gets the reply inserted at the front; any other list is
                    // replaced by a copy with the reply at the end.
                    if (currentComment.childList is ArrayList) {
                        (currentComment.childList as ArrayList<CommentBean>?)?.add(0, comment)
                    } else {
                        currentComment.childList = currentComment.childList?.plus(comment)
                    }
                }
                // Rebinding the parent refreshes its "展开/收起 N条评论" text and, if it is expanded,
                // refills replyList from the updated childList.
                mAdapter.notifyItemChanged(commentList.indexOf(currentComment))
            }
            updateCommentCount()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onQuoteCommentsLoaded(commentId: String?, replies: List<CommentBean>?) {
        // 收起之前展开的评论
        collapseAllReplies()
        replyList.clear()
        replayAdapter.notifyDataSetChanged()
        commentList.find { currentComment -> currentComment.id == commentId }?.apply {
            // The previously expanded row is rebound with expandedComment null and expand false,
            // so it draws collapsed.
            expandedComment?.let {
                val index = commentList.indexOf(it)
                expandedComment = null
                mAdapter.notifyItemChanged(index)
            }
            loading = 0
            childList = replies
            expand = true
            // A full rebind lets the row with expand = true become expandedComment and copy its
            // replies into replyList inside convert.
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Clears only the expand flags; expandedComment and replyList are left to the callers.
     */
    private fun collapseAllReplies() {
        commentList.forEach {
            it.expand = false
        }
    }

    override fun onError(message: String?) = showToast(message)

    override fun onArticleDetailLoaded(news: NewsBean?) {

    }

    override fun onRelevantArticlesLoaded(newsList: List<NewsBean>?) {

    }

    override fun onArticleLiked(status: LikeBean?) {

    }

    /**
     * For a top-level comment (pid "0") comment_id names the comment itself. For a reply, pid
     * names its top-level parent and comment_id names the reply inside that parent's childList.
     */
    override fun onCommentLiked(likes: LikeBean?) {
        likes?.apply {
            val id = if (likes.pid == "0") comment_id else likes.pid
            commentList.find { e -> e.id == id }?.let { topComment ->
                if (likes.pid == "0") {
                    applyLike(topComment, likes)
                    mAdapter.notifyItemChanged(commentList.indexOf(topComment))
                } else {
                    topComment.childList?.find { f -> f.id == likes.comment_id }?.let { reply ->
                        applyLike(reply, likes)
                        // Only the reply adapter is notified, because reply rows are drawn from
                        // replyList.
                        replayAdapter.notifyItemChanged(replyList.indexOf(reply))
                    }
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations closes the screen without a transition.
        overridePendingTransition(0, 0)
    }

    /**
     * 更新评论数量
     */
    @SuppressLint("SetTextI18n")
    private fun updateCommentCount() {
        // Raises the comment count by one for the isCenter comment if it exists; a non-numeric
        // commentsSize is left as it is.
        commentList.find { it.isCenter }?.apply {
            commentsSize = try {
                (commentsSize.toInt() + 1).toString()
            } catch (e: Exception) {
                commentsSize
            }
        }
        // 发送事件通知评论数量变化
        EventBus.getDefault().post(CommentCountChangedEvent(listId))
        // 显示更新后的评论数量
        findViewById<TextView>(ViewIds.tvCommentCount).let {
            // Example: tag "5" shows "全部评论（6）" and stores "6", so the next call builds on the new
            // value.
            it.text = "全部评论（${it.tag.toString().toInt() + 1}）"
            it.tag = (it.tag.toString().toInt() + 1).toString()
        }
    }

    /**
     * Stores the new like state and moves the count. Example: is_like "3" with likes "1" gives
     * "4", and is_like "0" with an unlike gives -1, which is clamped to "0". A non-numeric count
     * is left unchanged.
     */
    private fun applyLike(comment: CommentBean, like: LikeBean) {
        comment.likes = like
        comment.is_like = try {
            if (like.likes == "1") {
                ((comment.is_like?.toInt() ?: 0) + 1).toString()
            } else {
                ((comment.is_like?.toInt() ?: 0) - 1).takeIf { it >= 0 } ?: 0
            }.toString()
        } catch (ex: Exception) {
            comment.is_like
        }
    }
}
