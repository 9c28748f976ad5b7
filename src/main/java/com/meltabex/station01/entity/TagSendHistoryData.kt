/*
 * Response listing items, each with a title, content and an integer timestamp.
 */
package com.meltabex.station01.entity

class TagSendHistoryData : BaseResData() {
    var data: List<Item> = ArrayList()

    class Item {
        var title: String = ""
        var content: String = ""
        var timestamp: Int = 0
    }
}
