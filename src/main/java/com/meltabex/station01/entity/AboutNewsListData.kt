/*
 * Response wrapper whose data is a mutable, nullable list of NewsBean.
 */
package com.meltabex.station01.entity

class AboutNewsListData : BaseResData() {
    var data: MutableList<NewsBean>? = null
}
