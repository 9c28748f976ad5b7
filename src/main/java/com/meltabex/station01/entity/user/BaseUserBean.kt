/*
 * Open user record, extended by ExtUserBean and listed by FriendsRequestData; uid and nickname
 * default to empty strings and the other text fields to null.
 */
package com.meltabex.station01.entity.user

open class BaseUserBean {
    var uid: String = ""
    var nickname: String = ""
    var remark: String? = null
    var avatar: String? = null
    var letter: String? = null
    var state: String? = null
    var logout_timestamp: Long = 0
    var isChecked: Boolean = false
}
