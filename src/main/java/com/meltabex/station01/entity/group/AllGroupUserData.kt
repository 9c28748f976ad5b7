/*
 * Group member response: manager and lists may be null, supervise starts as an empty list, and
 * total is an integer count.
 */
package com.meltabex.station01.entity.group

import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.user.ExtUserBean

class AllGroupUserData : BaseResData() {
    var data: Data? = null

    class Data {
        var manager: List<ExtUserBean>? = null
        var supervise: List<ExtUserBean> = ArrayList()
        var lists: List<ExtUserBean>? = null
        var total: Int = 0
    }
}
