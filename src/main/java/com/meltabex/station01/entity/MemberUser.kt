/*
 * Holds face, username, nickname and member_id, all nullable.
 */
package com.meltabex.station01.entity

class MemberUser {
    var face: String? = null
    var username: String? = null
    var nickname: String? = null
    var member_id: String? = null
}
