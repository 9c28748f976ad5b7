/*
 * Loads news article data and sends comment and like actions, forwarding each outcome to the
 * NewsView given at construction. Every method issues one request through OkClientHelper with the
 * Activity as context, passes the response class, and in its callback casts the result to that
 * class. A response code of 200 hands the response data to the matching view method. Any other
 * code, or a transport failure, goes to view.onError, so the view handles errors from all requests
 * through that one method.
 */
package news

import android.app.Activity
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.AboutNewsListData
import com.meltabex.station01.entity.CommentListData
import com.meltabex.station01.entity.LikeData
import com.meltabex.station01.entity.NewSDetailsData
import com.meltabex.station01.entity.PushCommentData
import com.meltabex.station01.net.OkClientHelper
import app.common.base.module.news.contract.NewsView
import okhttp3.FormBody
import app.shared.common.net.HttpCallback

class NewsPresenter(
    private val context: Activity,
    val view: NewsView
) {

    /**
     * A null id is interpolated into the query as the text "null".
     */
    fun loadRelevantArticles(id :String?){
        OkClientHelper.get2(context,
            "relevance_article?id=${id}",
            AboutNewsListData::class.java, object : HttpCallback {
                override fun onFailure(result: Any?) {
                    // The failure result is converted with toString, so a null result reports the
                    // string "null".
                    view.onError(result.toString())
                }

                override fun onSuccess(result: Any?) {
                    (result as AboutNewsListData).let {
                        if (it.code == 200){
                            view.onRelevantArticlesLoaded(it.data)
                        }else
                            view.onError(it.msg)
                    }
                }
            })
    }
    fun loadComments(id :String?){
        // App.userId falls back to an empty string when null, so the request is still sent with an
        // empty uid.
        OkClientHelper.get2(context,
            "article_comments?id=${id}&uid=${App.userId ?: ""}",
            CommentListData::class.java, object : HttpCallback {
                override fun onFailure(result: Any?) {
                    view.onError(result.toString())
                }

                override fun onSuccess(result: Any?) {
                    (result as CommentListData).let {
                        if (it.code == 200){
                            view.onCommentsLoaded(it.data)
                        }else
                            view.onError(it.msg)
                    }
                }
            })
    }


    fun loadArticleDetail(id :String?){
        OkClientHelper.get2(context,
            "article_detail?id=$id&uid=${App.userId ?: ""}",
            NewSDetailsData::class.java, object : HttpCallback {
                override fun onFailure(result: Any?) {
                    view.onError(result.toString())
                }

                override fun onSuccess(result: Any?) {
                    (result as NewSDetailsData).let {
                        if (it.code == 200){
                            view.onArticleDetailLoaded(it.data)
                        }else
                            view.onError(it.msg)
                    }
                }
            })
    }


    /**
     * Unlike the other loaders, this one passes the requested id back along with the comments, so
     * the view can match the reply to its request.
     */
    fun loadQuoteComments(id: String?) {
        OkClientHelper.get2(context,
            "quote_comments?id=$id&uid=${App.userId ?: ""}",
            CommentListData::class.java, object : HttpCallback {
                override fun onFailure(result: Any?) {
                    view.onError(result.toString())
                }

                override fun onSuccess(result: Any?) {
                    (result as CommentListData).let {
                        if (it.code == 200){
                            view.onQuoteCommentsLoaded(id,it.data)
                        }else
                            view.onError(it.msg)
                    }
                }
            })
    }


    /**
     * The caller builds the whole form; this method adds no fields, not even the uid.
     */
    fun pushComment(formBody: FormBody) {
        OkClientHelper.post2(context,
            "create_comment",formBody
            , PushCommentData::class.java, object : HttpCallback {
                override fun onFailure(result: Any?) {
                    view.onError(result.toString())
                }

                override fun onSuccess(result: Any?) {
                    (result as PushCommentData).let {
                        if (it.code == 200){
                            // The inner let shadows the response's it with its data field, which
                            // is handed to the view unchanged.
                            it.data.let {
                                view.onCommentPushed(it)
                            }
                        }else
                            view.onError(it.msg)
                    }
                }
            })
    }


    /**
     * Follows the same flow as pushComment but posts to quote_comment and reports through
     * onQuoteCommentPushed.
     */
    fun pushQuoteComment(formBody: FormBody) {
        OkClientHelper.post2(context,
            "quote_comment",formBody
            , PushCommentData::class.java, object : HttpCallback {
                override fun onFailure(result: Any?) {
                    view.onError(result.toString())
                }

                override fun onSuccess(result: Any?) {
                    (result as PushCommentData).let {
                        if (it.code == 200){
                            it.data.let {
                                view.onQuoteCommentPushed(it)
                            }
                        }else
                            view.onError(it.msg)
                    }
                }
            })
    }

    /**
     * Posts the article id and the current uid as form fields; a null list_id is sent as the text
     * "null", while a null uid is sent as an empty string.
     */
    fun likeArticle(list_id :String?){
        OkClientHelper.post2(context,
            "article_like",FormBody.Builder()
                .add("list_id",list_id.toString())
                .add("uid",App.userId ?: "")
                .build(),
            LikeData::class.java, object : HttpCallback {
                override fun onFailure(result: Any?) {
                    view.onError(result.toString())
                }

                override fun onSuccess(result: Any?) {
                    (result as LikeData).let {
                        if (it.code == 200){
                            view.onArticleLiked(it.data)
                        }else
                            view.onError(it.msg)
                    }
                }
            })
    }



    /**
     * Mirrors likeArticle for a comment id; both return LikeData, so the view tells the two apart
     * only by which callback fires.
     */
    fun likeComment(comment_id :String?){
        OkClientHelper.post2(context,
            "comment_like",FormBody.Builder()
                .add("comment_id",comment_id.toString())
                .add("uid",App.userId ?: "")
                .build(),
            LikeData::class.java, object : HttpCallback {
                override fun onFailure(result: Any?) {
                    view.onError(result.toString())
                }

                override fun onSuccess(result: Any?) {
                    (result as LikeData).let {
                        if (it.code == 200){
                            view.onCommentLiked(it.data)
                        }else
                            view.onError(it.msg)
                    }
                }
            })
    }

}
