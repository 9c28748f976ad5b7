/*
 * Response holding a non-null list of BaseUserBean, empty by default.
 */
package com.meltabex.station01.entity.user

import com.meltabex.station01.entity.BaseResData

class FriendsRequestData : BaseResData() {
    var data: List<BaseUserBean> = ArrayList()
}
