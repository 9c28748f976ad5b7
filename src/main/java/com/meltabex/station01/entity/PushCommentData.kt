/*
 * Response whose data is a single nullable CommentBean.
 */
package com.meltabex.station01.entity

class PushCommentData : BaseResData() {
    var data: CommentBean? = null
}
