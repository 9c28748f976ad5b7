/*
 * Response whose data is a single nullable LikeBean.
 */
package com.meltabex.station01.entity

class LikeData : BaseResData() {
    var data: LikeBean? = null
}
