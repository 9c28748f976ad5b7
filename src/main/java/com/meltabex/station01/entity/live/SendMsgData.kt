/*
 * Response whose data is one MsgBean, an empty bean by default.
 */
package com.meltabex.station01.entity.live

import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.msg.MsgBean

class SendMsgData : BaseResData() {
    var data: MsgBean = MsgBean()
}
