/*
 * Response whose data is a nullable list of TagBean.
 */
package com.meltabex.station01.entity

class TagsData : BaseResData() {
    var data: List<TagBean>? = null
}
