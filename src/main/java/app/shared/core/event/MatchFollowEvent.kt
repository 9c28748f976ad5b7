/*
 * Event carrying a match id, its genre, a state and a type string.
 */
package app.shared.core.event

class MatchFollowEvent(val matchId: Long, val genre: Int, val state: Int, val type: String)
