/*
 * Response whose data holds status and channels integers, both starting at 0.
 */
package com.meltabex.station01.entity

class AppChatStatusData : BaseResData() {
    var data: Data = Data()

    class Data {
        var status: Int = 0
        var channels: Int = 0
    }
}
