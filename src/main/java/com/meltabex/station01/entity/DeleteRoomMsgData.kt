/*
 * Holds a room_id, a uid and a list of mids, all nullable.
 */
package com.meltabex.station01.entity

class DeleteRoomMsgData {
    var room_id: String? = null
    var uid: String? = null
    var mid: List<String>? = null
}
