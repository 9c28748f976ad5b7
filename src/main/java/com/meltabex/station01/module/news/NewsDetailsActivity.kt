/*
 * Shows one news article: a header view holds a WebView with the body, the title, the author, and
 * like and comment counts, and a RecyclerView under it lists related articles. initData reads the
 * article id from the intent, inflates the header, builds the adapter and asks the presenter for
 * the detail and the related articles. The presenter answers through the NewsView callbacks, which
 * fill the header and the shared _list. initListener reads headView, so it must run after initData
 * has assigned it. A like tap shows loading until onArticleLiked or onError puts the content back.
 */
package com.meltabex.station01.module.news

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import androidx.recyclerview.widget.LinearLayoutManager
import app.common.base.module.login.requireLogin
import news.NewsPresenter
import app.common.base.module.news.contract.NewsView
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import app.common.base.util.DateUtil
import app.common.base.util.ScrollToCommentsScroller
import app.common.base.util.TimeUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.CommentBean
import com.meltabex.station01.entity.LikeBean
import com.meltabex.station01.entity.NewsBean
import com.meltabex.station01.extension.formatCount
import com.meltabex.station01.extension.parseHtmlContent
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import kotlinx.android.synthetic.main.activity_news_details.*
import kotlinx.android.synthetic.main.layout_news_details_head.view.*
import org.jetbrains.anko.startActivity

class NewsDetailsActivity : BaseAct(), NewsView {
    /**
     * Null when the intent has no "id" extra, and it is passed to the presenter as it is.
     */
    var newsId: String? = null
    /**
     * Backing list handed to the adapter, so changes here need a notify call to show.
     */
    val _list by lazy { mutableListOf<NewsBean>() }
    private val _presenter by lazy { NewsPresenter(this, this) }
    override fun getLayoutId(): Int = R.layout.activity_news_details
    private lateinit var _adapter: BaseCommentAdapter<NewsBean>
    private lateinit var headView: View
    var memberId: String? = null

    override fun initData() {
        newsId = intent.getStringExtra("id")
        //添加头部
        headView = LayoutInflater.from(this)
            .inflate(R.layout.layout_news_details_head, recyclerView, false)
        // Zoom is off, the page fits by overview mode with no wide viewport, DOM storage is on,
        // and media may play without a user gesture.
        val settings: WebSettings = headView.lwv_webview.settings
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.useWideViewPort = false
        settings.loadWithOverviewMode = true
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        settings.mediaPlaybackRequiresUserGesture = false
        _adapter = object : BaseCommentAdapter<NewsBean>(
            this, R.layout.item_mews_recommend, _list, headView
        ) {
            @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
            override fun convert(
                helper: ViewHolder,
                item: NewsBean
            ) {
                helper.getTextView(R.id.tvNewsAnchor).text = item.memberid?.nickname
                helper.getTextView(R.id.tvNewName).text = item.title
                Glide.with(this@NewsDetailsActivity)
                    .load(item.memberid?.face)
                    .apply(
                        RequestOptions()
                            .placeholder(R.mipmap.icon_default_avatar)
                            .error(R.mipmap.icon_default_avatar)
                    )
                    .transform(CircleCrop())
                    .into(helper.getImageView(R.id.ivArtAuthor))
                Glide.with(this@NewsDetailsActivity).load(item.img).apply(
                    RequestOptions()
                        .placeholder(R.mipmap.icon_news_banner_default)
                        .error(R.mipmap.icon_news_banner_default)
                ).into(helper.getImageView(R.id.ivNewCover))
                helper.getTextView(R.id.tvNewsPushTime).text = TimeUtil.formatRelative(item.created_at)
                helper.itemView.setOnClickListener {
                    // Opens another instance of this activity, stacked on the current one, for the
                    // tapped article.
                    startActivity<NewsDetailsActivity>("id" to item.id)
                }
            }
        }
        recyclerView.adapter = _adapter
        _presenter.loadArticleDetail(newsId)
        _presenter.loadRelevantArticles(newsId)
    }

    override fun initListener() {
        rlBack.setOnClickListener { finish() }
        llComment.setOnClickListener {
            // scroll to the first item below the header
            val smoothScroller = ScrollToCommentsScroller(this)
            smoothScroller.targetPosition = 1
            recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
        }
        llLike.setOnClickListener {
            // Only when requireLogin returns true does it show loading and send the like.
            if (requireLogin()) {
                multipleLayout.showLoading()
                _presenter.likeArticle(newsId)
            }
        }
        // Same action as the bottom-bar like, but requireLogin gets true here.
        headView.clLike.setOnClickListener {
            if (requireLogin(true)) {
                multipleLayout.showLoading()
                _presenter.likeArticle(newsId)
            }
        }
    }

    override fun onCommentsLoaded(list: List<CommentBean>?) {

    }

    override fun onQuoteCommentsLoaded(id: String?, list: List<CommentBean>?) {
    }

    /**
     * The selected state comes from bean.likes == "1", so a null bean leaves both buttons
     * unselected. The count changes locally: "5" becomes "6" on a like, and "0" stays "0" on an
     * unlike because of the clamp at zero. If the text is not a plain integer, it is kept
     * unchanged.
     */
    override fun onArticleLiked(bean: LikeBean?) {
        llLike.isSelected = bean?.likes == "1"
        headView.clLike.isSelected = bean?.likes == "1"
        tvLikeCount.text = try {
            if (llLike.isSelected) {
                (tvLikeCount.text.toString().toInt() + 1).toString()
            } else {
                val temp = tvLikeCount.text.toString().toInt() - 1
                (if (temp < 0) 0 else temp).toString()
            }
        } catch (e: Exception) {
            tvLikeCount.text.toString()
        }
        // The header count copies the bottom count after it changes.
        headView.tvHeadLikeCount.text = tvLikeCount.text
        multipleLayout.showContent()
    }

    override fun onCommentLiked(bean: LikeBean?) {

    }

    override fun onCommentPushed(bean: CommentBean?) {
    }

    override fun onQuoteCommentPushed(bean: CommentBean?) {
    }

    override fun onError(message: String?) {
        // Leaves the loading state that a like tap entered, then shows the message.
        multipleLayout.showContent()
        showToast(message)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onArticleDetailLoaded(bean: NewsBean?) {
        // A null bean leaves the header exactly as it was.
        if (bean == null) return
        // Loads HTML with a null base URL, so a missing body loads an empty page.
        headView.lwv_webview.loadDataWithBaseURL(
            null, bean.content?.parseHtmlContent() ?: "", "text/html", "utf-8", null
        )
        headView.tvTitle.text = bean.title
        // created_at is scaled by 1000 before formatting, so 60 becomes 60000.
        headView.tvTime.text = DateUtil.format(bean.created_at.times(1000L))
        headView.tvNickname.text = bean.memberid?.nickname
        Glide.with(this)
            .load(bean.memberid?.face)
            .apply(
                RequestOptions()
                    .placeholder(R.mipmap.icon_default_avatar)
            )
            .transform(CircleCrop())
            .into(headView.ivAvatar)
        memberId = bean.member_id
        llLike.isSelected = bean.likes?.likes == "1"
        // The bottom bar shows is_like through formatCount, while the header shows the raw value,
        // with null or empty shown as "0".
        tvLikeCount.text = bean.is_like?.formatCount()
        headView.tvHeadLikeCount.text =
            bean.is_like?.ifEmpty { "0" } ?: "0"
        headView.clLike.isSelected = bean.likes?.likes == "1"
        tvCommentCount.text = bean.comments?.formatCount()
        _adapter.notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onRelevantArticlesLoaded(list: List<NewsBean>?) {
        // Null and empty both hide the header's recommend section, and only a non-empty list is
        // inserted.
        if (list.isNullOrEmpty()) {
            headView.clRecommend.visibility = View.GONE
        }
        if (list == null) {
            return
        }
        if (list.isNotEmpty()) {
            // Inserted at the front, after the header. Each item is flagged with markRelated(true)
            // first; run returns the same list.
            _list.addAll(0, list.run {
                forEach { it.markRelated(true) }
                return@run this
            })
            _adapter.notifyDataSetChanged()
        }
    }

    override fun initView() {
        // llComment's smooth scroll needs this layout manager, because the call is skipped when it
        // is null.
        recyclerView.layoutManager = LinearLayoutManager(this)
    }
}
