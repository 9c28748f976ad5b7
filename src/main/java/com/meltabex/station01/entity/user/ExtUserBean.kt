/*
 * BaseUserBean with extra profile fields; the Int flags default to 0 and the strings to null, and
 * UserInfoData carries it.
 */
package com.meltabex.station01.entity.user

class ExtUserBean : BaseUserBean() {
    var name: String? = null
    var remarks: String? = null
    var user_remark: String? = null
    var identity: Int = 0
    var token: String? = null
    var role: Int = 0
    var phone: String? = null
    var is_friend: Int = 0
}
