// Stand-in for the app's backend server (not the real one): matches, live lists, follows, odds, the match-socket
// pushes and the H5 analysis pages.
package standin

import com.alibaba.fastjson.JSONObject
import okhttp3.mockwebserver.MockResponse
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private const val HTML = "text/html; charset=utf-8"
private val QUARTERS = listOf("one", "two", "three", "four", "overtime_one", "overtime_two", "overtime_three")

private fun format(epoch: Long, pattern: String) = Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern))

private fun localDate(epoch: Long) = Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()).toLocalDate()

/** The day a match is listed under: its kick-off date, or today while it is in play (so a match that kicked off
 *  before midnight stays in today's lists). */
private fun listedOn(m: Match): LocalDate {
    val d = localDate(m.kickoff)
    return if (m.state > 0 && d < LocalDate.now()) LocalDate.now() else d
}

private fun logo(teamId: String) = "files/team/$teamId.png"

/** LiveBean / LiveDetailsBean: one stream of a match. */
fun liveJson(c: Call, m: Match, s: Stream): JSONObject {
    val h = c.w.teams.getValue(m.home)
    val a = c.w.teams.getValue(m.away)
    return obj(
        "tournament_id" to m.id, "tournament_type" to "${m.sport}", "type" to "${m.sport}", "state" to m.state,
        "url" to c.url(s.url), "home_logo" to c.url(logo(h.id)), "away_logo" to c.url(logo(a.id)), "home_team_zh" to h.zh,
        "away_team_zh" to a.zh, "league_name_zh" to c.w.leagues.getValue(m.league).zh, "member_id" to s.anchor,
        "cover" to c.url(s.cover), "username" to c.w.users[s.anchor]?.nickname, "start_time_int" to m.kickoff.toInt(),
        "viewer" to StandIn.chatSocks.size, "home_score" to m.stats["home_score"], "away_score" to m.stats["away_score"],
        "on_time" to m.on_time.ifEmpty { null }
    )
}

/** BallEntity: a match of the score lists, with the caller's follow flag. */
fun ballJson(c: Call, m: Match): JSONObject {
    val lg = c.w.leagues.getValue(m.league)
    val h = c.w.teams.getValue(m.home)
    val a = c.w.teams.getValue(m.away)
    return obj(
        "tournament_id" to m.id.toLong(), "league_id" to lg.id.toLong(), "level" to lg.level, "type" to m.sport,
        "state" to m.state, "match_time" to format(m.kickoff, "HH:mm"), "match_time_int" to m.kickoff.toInt(),
        "on_time" to m.on_time.ifEmpty { null }, "surplus_time" to m.surplus_time.ifEmpty { null },
        "home_logo" to c.url(logo(h.id)), "away_logo" to c.url(logo(a.id)), "color" to lg.color,
        "is_tv" to m.tv, "is_follow" to if (c.me?.follows?.containsKey(m.id) == true) 1 else 0,
        "explain" to m.explain.ifEmpty { null }, "home_rank" to h.rank, "away_rank" to a.rank, "odds" to m.odds.ifEmpty { null },
        "league_name_zh" to lg.zh, "league_name_zht" to lg.zht, "league_name_hg" to lg.hg,
        "home_team_zh" to h.zh, "home_team_zht" to h.zht, "home_team_hg" to h.hg,
        "away_team_zh" to a.zh, "away_team_zht" to a.zht, "away_team_hg" to a.hg
    ).apply {
        putAll(m.stats)
        m.home_quarters.forEachIndexed { i, v -> put("home_${QUARTERS[i]}_score", v) }
        m.away_quarters.forEachIndexed { i, v -> put("away_${QUARTERS[i]}_score", v) }
    }
}

/** POST /standin/match/{id}: applies the given fields and emits the match-socket frames. */
fun updateMatch(c: Call): Any {
    val m = c.w.matches[c.arg] ?: fail(404, "比赛不存在")
    val ints = (listOf("state", "is_tv") + MATCH_STATS).mapNotNull { k ->
        c.params[k]?.let { k to (it.trim().toIntOrNull() ?: fail(400, "$k 不是整数")) }
    }
    val changed = linkedSetOf<String>()
    for ((k, v) in ints) {
        val old = when (k) {
            "state" -> m.state
            "is_tv" -> m.tv
            else -> m.stats[k]
        }
        if (old == v) continue
        when (k) {
            "state" -> m.state = v
            "is_tv" -> m.tv = v
            else -> m.stats[k] = v
        }
        changed += k
    }
    c.params["on_time"]?.takeIf { it != m.on_time }?.let { m.on_time = it; changed += "on_time" }
    c.params["surplus_time"]?.takeIf { it != m.surplus_time }?.let { m.surplus_time = it; changed += "surplus_time" }
    c.params["explain"]?.takeIf { it != m.explain }?.let { m.explain = it; changed += "explain" }

    val id = m.id.toLong()
    if (changed.any { it in listOf("state", "home_score", "away_score", "on_time") }) pushMatch(
        "score", listOf(
            obj(
                "match_id" to m.id, "tournament_id" to id, "home_score" to m.stats["home_score"],
                "away_score" to m.stats["away_score"], "on_time" to m.on_time, "state" to m.state
            )
        )
    )
    val live = changed.filter { it in MATCH_STATS || it == "explain" || it == "state" }
    if (live.isNotEmpty()) pushMatch("live", listOf(obj("tournament_id" to id).apply {
        live.forEach { k -> put(k, if (k == "explain") m.explain else if (k == "state") m.state else m.stats[k]) }
    }))
    if ("on_time" in changed) pushMatch("time", listOf(obj("tournament_id" to id, "on_time" to m.on_time)))
    if ("is_tv" in changed) pushMatch("tv", obj("id" to id, "is_tv" to m.tv))
    if ("state" in changed || "is_tv" in changed) pushMatch("refresh", obj())
    return ballJson(c, m)
}

private fun stateText(m: Match) = when {
    m.state == 0 -> "未开赛"
    m.state == -1 -> "完场"
    m.state == -10 -> "取消"
    m.state == -14 -> "推迟"
    m.sport == 1 -> listOf("上半场", "中场", "下半场", "加时").getOrElse(m.state - 1) { "进行中" }
    m.state == 50 -> "中场"
    m.state in 1..4 -> "第${m.state}节"
    else -> "加时"
}

/** The H5 analysis page of a match (Fenxi2 = football, BasketballFenxi2 = basketball). */
fun h5(w: World, page: String, params: Map<String, String>): MockResponse {
    val sport = mapOf("Fenxi2" to 1, "BasketballFenxi2" to 2)[page]
    val m = w.matches[params["id"]]?.takeIf { it.sport == sport }
        ?: return answer(404, "<html><body><p>比赛不存在</p></body></html>", HTML)
    val h = w.teams.getValue(m.home)
    val a = w.teams.getValue(m.away)
    val s = m.stats
    val sb = StringBuilder("<html><head><meta charset=\"utf-8\"><title>${h.zh} vs ${a.zh}</title></head><body>")
    sb.append("<h3>${w.leagues.getValue(m.league).zh}</h3><h2>${h.zh} ${s["home_score"]} : ${s["away_score"]} ${a.zh}</h2>")
    sb.append("<p>开赛 ${format(m.kickoff, "yyyy-MM-dd HH:mm")} · ${stateText(m)}</p>")
    if (sport == 1) {
        sb.append("<p>半场 ${s["home_score_up"]} : ${s["away_score_up"]}</p><p>角球 ${s["home_corner"]} : ${s["away_corner"]}</p>")
        sb.append("<p>黄牌 ${s["home_yellow"]} : ${s["away_yellow"]} · 红牌 ${s["home_red"]} : ${s["away_red"]}</p>")
    } else {
        sb.append("<table><tr><th></th>")
        m.home_quarters.indices.forEach { sb.append("<th>${if (it < 4) "第${it + 1}节" else "加时${it - 3}"}</th>") }
        sb.append("</tr><tr><td>${h.zh}</td>${m.home_quarters.joinToString("") { "<td>$it</td>" }}</tr>")
        sb.append("<tr><td>${a.zh}</td>${m.away_quarters.joinToString("") { "<td>$it</td>" }}</tr></table>")
    }
    val latest = w.odds.filter { it.match == m.id }.groupBy { it.company to it.type }.values.map { rows -> rows.maxBy { it.time } }
    if (latest.isNotEmpty()) {
        sb.append("<table><tr><th>公司</th><th>类型</th><th>a</th><th>b</th><th>c</th></tr>")
        latest.sortedWith(compareBy({ it.company }, { it.type })).forEach {
            sb.append("<tr><td>${w.companies[it.company]}</td><td>${(if (sport == 1) listOf("让球", "胜平负", "大小球") else listOf("让分", "胜负", "总分"))[it.type - 1]}</td><td>${it.a}</td><td>${it.b}</td><td>${it.c}</td></tr>")
        }
        sb.append("</table>")
    }
    if (m.explain.isNotEmpty()) sb.append("<p>${m.explain.replace("<", "&lt;")}</p>")
    return answer(200, sb.append("</body></html>").toString(), HTML)
}

internal fun Routes.matches() {
    "match_lists/*" { c ->
        val sport = mapOf("99" to 0, "1" to 1, "2" to 2)[c.arg] ?: fail(400, "参数错误")
        val days = (0L until 5L).map { LocalDate.now().plusDays(it) }
        fun label(d: LocalDate) = "${d.monthValue}月${d.dayOfMonth}日"
        obj(
            "date_list" to days.map { obj("date" to label(it), "week" to "星期" + "一二三四五六日"[it.dayOfWeek.value - 1]) },
            "match_list" to days.map { d ->
                obj("date" to label(d), "list" to c.w.matches.values
                    .filter { (sport == 0 || it.sport == sport) && listedOn(it) == d }.sortedBy { it.kickoff }
                    .flatMap { m -> m.streams.map { liveJson(c, m, it) } })
            }
        )
    }
    "football_score_list" { c ->
        val day = try {
            val (y, mo, d) = c.p("day").trim().split('-').map { it.toInt() }
            LocalDate.of(y, mo, d)
        } catch (e: Exception) {
            fail(400, "日期格式错误")
        }
        c.w.matches.values.filter { it.sport == 1 && listedOn(it) == day }.sortedBy { it.kickoff }.map { ballJson(c, it) }
    }
    "match_follow_list" { c ->
        val me = c.user()
        me.follows.keys.mapNotNull { c.w.matches[it] }.sortedBy { it.kickoff }.map { ballJson(c, it) }
    }
    "set_match_follow" { c ->
        val me = c.user()
        val m = c.w.matches[c.p("tournament_id")] ?: fail(404, "比赛不存在")
        if (c.p("genre") != "${m.sport}") fail(400, "比赛类型不符")
        when (c.p("is_follow")) {
            "1" -> me.follows[m.id] = m.sport
            "0" -> me.follows.remove(m.id)
            else -> fail(400, "参数错误")
        }
        Ok(null, if (c.p("is_follow") == "1") "关注成功" else "已取消关注")
    }
    "odds/detail" { c ->
        val m = c.w.matches[c.p("tournament_id")] ?: fail(404, "比赛不存在")
        val type = c.p("odds_type").toIntOrNull()?.takeIf { it in 1..3 } ?: fail(400, "参数错误")
        if ((if (c.p("match_type") == "1") 1 else 2) != m.sport) fail(400, "比赛类型不符")
        val rows = c.w.odds.filter { it.match == m.id && it.type == type }
        val cos = c.w.companies.keys.filter { co -> rows.any { it.company == co } }
        val co = c.p("company_id").takeIf { it in cos } ?: cos.firstOrNull()
        obj(
            "data" to rows.filter { it.company == co }.sortedByDescending { it.time }.map {
                obj(
                    "company_id" to it.company.toLong(), "name" to c.w.companies[it.company],
                    "change_time" to format(it.time, "MM-dd'#'HH:mm"), "a" to it.a, "b" to it.b, "c" to it.c
                )
            },
            "company" to cos.map { obj("company_id" to it.toLong(), "name" to c.w.companies[it]) }
        )
    }
}
