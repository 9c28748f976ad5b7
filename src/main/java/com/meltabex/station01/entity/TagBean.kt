/*
 * Tag with an id, a title, a nullable count and its users; isSelected starts false.
 */
package com.meltabex.station01.entity

import com.meltabex.station01.entity.user.BaseUserBean

class TagBean {
    var id: String = ""
    var title: String? = null
    var count: Int? = null
    var users: List<BaseUserBean> = ArrayList()
    var isSelected: Boolean = false
}
