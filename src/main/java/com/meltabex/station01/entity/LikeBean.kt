/*
 * Holds likes, pid and comment_id, all nullable strings.
 */
package com.meltabex.station01.entity

class LikeBean {
    var likes: String? = null
    var pid: String? = null
    var comment_id: String? = null
}
