/*
 * Callbacks a score list receives for live events, match time, login, follow and TV changes,
 * reloads and visibility. JSON payloads arrive as org.json objects.
 */
package app.shared.core.view.score

import org.json.JSONArray
import org.json.JSONObject

interface ScoreListener {
    fun onLiveEvents(events: JSONArray)

    fun onMatchTimeChanged(json: JSONArray)

    fun setActive(active: Boolean)

    fun onLoginChanged(logged: Boolean)

    fun onReload()

    fun onTvChanged(json: JSONObject, type: String)

    fun onFollowChanged(matchId: Long, genre: Int, followState: Int)

    fun onRefreshList()

    fun onResortRequested()

    fun setVisibleToUser(position: Int)
}
