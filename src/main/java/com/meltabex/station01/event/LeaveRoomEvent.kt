/*
 * Event that names several room ids together with an integer type.
 */
package com.meltabex.station01.event

class LeaveRoomEvent(val rooms: Array<String>, val type: Int)
