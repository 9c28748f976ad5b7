/*
 * Chat room response with three nullable string arrays, manage, service and assistant, and a
 * mutable MsgBean list that starts empty.
 */
package com.meltabex.station01.entity.live

import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.msg.MsgBean

class ChatRoomData : BaseResData() {
    var data: Data = Data()

    class Data {
        var manage: Array<String>? = null
        var service: Array<String>? = null
        var assistant: Array<String>? = null
        var data: MutableList<MsgBean> = ArrayList()
    }
}
