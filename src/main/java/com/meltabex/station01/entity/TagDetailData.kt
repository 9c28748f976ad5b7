/*
 * Response whose data is a single nullable TagBean.
 */
package com.meltabex.station01.entity

class TagDetailData : BaseResData() {
    var data: TagBean? = null
}
