/*
 * Response whose data is a single nullable NewsBean.
 */
package com.meltabex.station01.entity

class NewSDetailsData : BaseResData() {
    var data: NewsBean? = null
}
