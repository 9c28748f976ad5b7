/*
 * Recent chat entry that DbDao stores as JSON; insertChatMsg sets id to the peer uid or group id
 * and type to the message's type.
 */
package com.meltabex.station01.entity.msg

class RecentChatBean {
    var id: String? = null
    var name: String = ""
    var avatar: String? = null
    var type: String? = null
    var is_top: Int = 0
    var topTime: Long = 0
    var isSelected: Boolean = false
}
