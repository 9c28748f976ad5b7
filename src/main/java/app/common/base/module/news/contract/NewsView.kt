/*
 * Callbacks a news screen receives when article, comment and like requests finish. onError carries
 * a failure message, and the list callbacks take nullable lists.
 */
package app.common.base.module.news.contract

import com.meltabex.station01.entity.CommentBean
import com.meltabex.station01.entity.LikeBean
import com.meltabex.station01.entity.NewsBean

interface NewsView {
    fun onError(msg: String?)

    fun onRelevantArticlesLoaded(list: List<NewsBean>?)

    fun onCommentsLoaded(list: List<CommentBean>?)

    fun onArticleDetailLoaded(bean: NewsBean?)

    fun onQuoteCommentsLoaded(id: String?, list: List<CommentBean>?)

    fun onCommentPushed(bean: CommentBean?)

    fun onQuoteCommentPushed(bean: CommentBean?)

    fun onArticleLiked(bean: LikeBean?)

    fun onCommentLiked(bean: LikeBean?)
}
