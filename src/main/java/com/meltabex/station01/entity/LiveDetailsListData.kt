/*
 * Response whose data is a list of LiveDetailsBean, empty by default.
 */
package com.meltabex.station01.entity

class LiveDetailsListData : BaseResData() {
    var data: List<LiveDetailsBean> = ArrayList()
}
