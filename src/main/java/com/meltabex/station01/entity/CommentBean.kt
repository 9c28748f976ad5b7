package com.meltabex.station01.entity

/**
 * Comment with its author in memberid, like data in likes, and nested comments of the same type in
 * childList, so replies can nest. The count appears twice: comments is an Int, while commentsSize
 * is a String that starts as "0".
 */
class CommentBean {
    var id: String? = null
    var pid: String? = null
    var content: String? = null
    var member_id: String? = null
    var created_at: String? = null
    var memberid: MemberUser? = null
    var likes: LikeBean? = null
    var is_like: String? = null
    var comments: Int = 0
    var childList: List<CommentBean>? = null
    var expand: Boolean = false
    var loading: Int = 0
    var isCenter: Boolean = false
    var commentsSize: String = "0"
}
