/*
 * Match row carrying league and team names in three language variants, plus home and away scores,
 * corners, cards, numbered scores one to four and nullable overtime scores. The name getters all
 * go through pick. pick maps language 1 to the zht value, 2 to hg and anything else to zh. It
 * falls back to zh when the chosen name is null or empty. The basket name getters return the same
 * results as getHomeName and getAwayName.
 */
package com.meltabex.station01.entity.score

class BallEntity {
    var tournament_id: Long = 0
    var league_id: Long = 0
    var level: Int = 0
    var type: Int = 0
    var state: Int = 0
    var match_time: String? = null
    var match_time_int: Int = 0
    var on_time: String? = null
    var surplus_time: String? = null
    var home_logo: String? = null
    var away_logo: String? = null
    var color: String? = null

    var home_score: Int = 0
    var away_score: Int = 0
    var home_score_up: Int = 0
    var away_score_up: Int = 0
    var home_corner: Int = 0
    var away_corner: Int = 0
    var home_red: Int = 0
    var home_yellow: Int = 0
    var away_red: Int = 0
    var away_yellow: Int = 0
    var is_tv: Int = 0
    var is_follow: Int = 0
    var explain: String? = null
    var home_rank: String? = null
    var away_rank: String? = null
    var odds: String? = null
    var remark: String? = null

    var home_one_score: Int = 0
    var home_two_score: Int = 0
    var home_three_score: Int = 0
    var home_four_score: Int = 0
    var away_one_score: Int = 0
    var away_two_score: Int = 0
    var away_three_score: Int = 0
    var away_four_score: Int = 0
    /**
     * Nullable, unlike the numbered scores, so an absent overtime score stays null instead of 0.
     */
    var home_overtime_one_score: Int? = null
    var home_overtime_two_score: Int? = null
    var home_overtime_three_score: Int? = null
    var away_overtime_one_score: Int? = null
    var away_overtime_two_score: Int? = null
    var away_overtime_three_score: Int? = null

    var ballEnterTime: Long = 0
    var ballInTeam: Int = 0

    var league_name_zh: String? = null
    var league_name_zht: String? = null
    var league_name_hg: String? = null
    var home_team_zh: String? = null
    var home_team_zht: String? = null
    var home_team_hg: String? = null
    var away_team_zh: String? = null
    var away_team_zht: String? = null
    var away_team_hg: String? = null

    fun getLeagueName(language: Int): String? = pick(language, league_name_zh, league_name_zht, league_name_hg)

    fun getHomeName(language: Int): String? = pick(language, home_team_zh, home_team_zht, home_team_hg)

    fun getAwayName(language: Int): String? = pick(language, away_team_zh, away_team_zht, away_team_hg)

    fun getBasketHomeName(language: Int): String? = getHomeName(language)

    fun getBasketAwayName(language: Int): String? = getAwayName(language)

    /**
     * With language 2 and hg "B", pick returns "B". With language 1 and zht null, it returns zh.
     * Language 5 returns zh directly. If zh is also null, the result is null.
     */
    private fun pick(language: Int, zh: String?, zht: String?, hg: String?): String? {
        val name = when (language) {
            1 -> zht
            2 -> hg
            else -> zh
        }
        return if (name.isNullOrEmpty()) zh else name
    }
}
