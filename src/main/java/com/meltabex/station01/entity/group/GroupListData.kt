/*
 * Response whose data is a list of GroupDetailsBean, empty by default.
 */
package com.meltabex.station01.entity.group

import com.meltabex.station01.db.GroupDetailsBean
import com.meltabex.station01.entity.BaseResData

class GroupListData : BaseResData() {
    var data: List<GroupDetailsBean> = ArrayList()
}
