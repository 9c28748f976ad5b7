/*
 * Mutable holder for a match id, home and away scores, on_time and state; only on_time may be
 * null.
 */
package com.meltabex.station01.entity.socket

class SocketScoreBean {
    var match_id: String = ""
    var home_score: Int = 0
    var away_score: Int = 0
    var on_time: String? = null
    var state: Int = 0
}
