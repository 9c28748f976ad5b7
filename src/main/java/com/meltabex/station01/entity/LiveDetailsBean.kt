/*
 * Open base for live entries, extended by LiveListData.LiveBean with scores. Team, logo and league
 * fields carry _zh names, and the integers state, start_time_int and viewer start at 0.
 */
package com.meltabex.station01.entity

open class LiveDetailsBean {
    var tournament_id: String? = null
    var tournament_type: String? = null
    var type: String? = null
    var state: Int = 0
    var url: String? = null
    var home_logo: String? = null
    var away_logo: String? = null
    var home_team_zh: String? = null
    var away_team_zh: String? = null
    var league_name_zh: String? = null
    var member_id: String? = null
    var cover: String? = null
    var username: String? = null
    var start_time_int: Int = 0
    var viewer: Int = 0
}
