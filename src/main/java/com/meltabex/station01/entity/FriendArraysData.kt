/*
 * Response with a nullable data object whose list of BaseUserBean starts empty.
 */
package com.meltabex.station01.entity

import com.meltabex.station01.entity.user.BaseUserBean

class FriendArraysData : BaseResData() {
    var data: Data? = null

    class Data {
        var list: List<BaseUserBean> = ArrayList()
    }
}
