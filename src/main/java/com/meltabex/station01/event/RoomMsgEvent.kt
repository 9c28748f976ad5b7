/*
 * Event that wraps exactly one MsgBean.
 */
package com.meltabex.station01.event

import com.meltabex.station01.entity.msg.MsgBean

class RoomMsgEvent(val msg: MsgBean)
