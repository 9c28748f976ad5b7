/*
 * Response whose data is a nullable list of CommentBean.
 */
package com.meltabex.station01.entity

class CommentListData : BaseResData() {
    var data: List<CommentBean>? = null
}
