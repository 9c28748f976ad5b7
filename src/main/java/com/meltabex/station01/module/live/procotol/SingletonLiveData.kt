/*
 * Keeps the latest live-match list for the whole process and splits it by tournament_type into
 * three lists that share the same date groups. updateMatches must run before the split lists hold
 * anything; getMatchesByType and getOtherTotalCount then read from them.
 */
package com.meltabex.station01.module.live.procotol

import com.meltabex.station01.entity.live.LiveListData

/**
 * One shared instance for the whole process, created on first access to instance.
 */
class SingletonLiveData private constructor() {
    companion object {
        val instance: SingletonLiveData by lazy { SingletonLiveData() }
    }

    var matches: List<LiveListData.LiveMatchEntity>? = null
    val football by lazy { ArrayList<LiveListData.LiveMatchEntity>() }
    val basket by lazy { ArrayList<LiveListData.LiveMatchEntity>() }
    val other by lazy { ArrayList<LiveListData.LiveMatchEntity>() }

    /**
     * Type 0 returns the unsplit list, which is null until updateMatches runs; 1 and 2 return the
     * split lists, and any other value returns other.
     */
    fun getMatchesByType(type: Int): List<LiveListData.LiveMatchEntity>? {
        return when (type) {
            0 -> matches;
            1 -> football;
            2 -> basket;
            else -> other
        }
    }

    fun getOtherTotalCount(): Int {
        // Counts matches, not date groups: two groups holding 3 and 0 matches give 3, and a null
        // list counts as 0.
        return if (other.isEmpty()) 0 else other.map { it.list?.size ?: 0 }.sum()
    }

    fun updateMatches(matches: List<LiveListData.LiveMatchEntity>) {
        football.clear()
        basket.clear()
        other.clone()
        other.clear()
        this.matches = matches
        // Each date group adds one entry to every split list, even when its filter keeps nothing,
        // so all three lists keep the length and order of matches.
        matches?.forEach {
            football.add(LiveListData.LiveMatchEntity(it.date, it.list?.filter { e ->
                e.tournament_type == "1"
            }
            ))
            basket.add(LiveListData.LiveMatchEntity(it.date, it.list?.filter { e ->
                e.tournament_type == "2"
            }
            ))
            other.add(LiveListData.LiveMatchEntity(it.date, it.list?.filter { e ->
                e.tournament_type != "2" && e.tournament_type != "1"
            }
            ))
        }
    }
}
