/*
 * News item with author and like data. comments is a String while created_at is a Long, and
 * markRelated sets isRelated, which starts false.
 */
package com.meltabex.station01.entity

class NewsBean {
    var id: String? = null
    var title: String? = null
    var img: String? = null
    var content: String? = null
    var member_id: String? = null
    var is_like: String? = null
    var comments: String? = null
    var created_at: Long = 0
    var memberid: MemberUser? = null
    var likes: LikeBean? = null
    var isRelated: Boolean = false

    fun markRelated(related: Boolean) {
        isRelated = related
    }
}
