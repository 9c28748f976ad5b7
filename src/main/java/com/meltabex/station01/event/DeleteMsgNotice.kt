/*
 * Event object that carries a DeleteRoomMsgData payload as given.
 */
package com.meltabex.station01.event

import com.meltabex.station01.entity.DeleteRoomMsgData

class DeleteMsgNotice(val data: DeleteRoomMsgData)
