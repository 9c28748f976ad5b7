// Stand-in for the app's backend server (not the real one): its in-memory state and the seed data.
package standin

import java.util.Locale
import java.util.UUID

fun now() = System.currentTimeMillis() / 1000

fun newKey() = UUID.randomUUID().toString().replace("-", "")

fun pairKey(a: String, b: String) = listOf(a, b).sorted().joinToString("_")

class User {
    var uid = ""
    var phone = ""
    var password = ""
    var nickname = ""
    var role = 0
    var tokens = mutableSetOf<String>()
    var friends = linkedMapOf<String, String>() // friend uid → this user's remark for them ("" = none)
    var follows = linkedMapOf<String, Int>() // match id → genre
    var logout_timestamp = 0L
    val avatar get() = "files/avatar/$uid.png"
}

class Code {
    var code = ""
    var expires_at = 0L
}

class Msg {
    var mid = ""
    var from = ""
    var to = "" // room id, peer uid or gid
    var type = "" // room / friend / group
    var content = ""
    var content_type = "txt"
    var sub_type = "message"
    var remark = ""
    var platform = ""
    var timestamp = 0L
    var revoked = false
}

class Room {
    var id = ""
    var history = mutableListOf<Msg>()
    var muted = mutableSetOf<String>()
}

class League {
    var id = ""
    var sport = 1
    var zh = ""
    var zht = ""
    var hg = ""
    var color = ""
    var level = 0
}

class Team {
    var id = ""
    var zh = ""
    var zht = ""
    var hg = ""
    var rank = ""
}

class Stream {
    var anchor = ""
    var url = "files/video/sample.mp4"
    var cover = ""
}

class Match {
    var id = ""
    var sport = 1
    var league = ""
    var home = ""
    var away = ""
    var kickoff = 0L
    var state = 0
    var on_time = ""
    var surplus_time = ""
    var stats = linkedMapOf<String, Int>().apply { MATCH_STATS.forEach { put(it, 0) } }
    var home_quarters = mutableListOf<Int>() // quarters 1-4, then overtimes 1-3
    var away_quarters = mutableListOf<Int>()
    var explain = ""
    var tv = 0
    var odds = ""
    var streams = mutableListOf<Stream>()
}

val MATCH_STATS = listOf(
    "home_score", "away_score", "home_score_up", "away_score_up", "home_corner", "away_corner",
    "home_red", "home_yellow", "away_red", "away_yellow"
)

class Odds {
    var match = ""
    var company = ""
    var type = 1
    var time = 0L
    var a = ""
    var b = ""
    var c = ""
}

class Group {
    var gid = ""
    var name = ""
    var owner = ""
    var admins = mutableListOf<String>()
    var members = mutableListOf<String>()
    var names = linkedMapOf<String, String>() // uid → in-group name
    var mutes = linkedMapOf<String, Long>() // uid → muted until (epoch s)
    var pending = mutableListOf<String>()
    var agree_join = 0
    var add_friend = "off"
    var forbid_talk = 0
    var show = 1
    var remark = ""
    var hidden = linkedMapOf<String, MutableSet<String>>() // uid → mids hidden for them

    fun manages(uid: String) = uid == owner || uid in admins
    fun muted(uid: String) = (mutes[uid] ?: 0L) > now()
}

class Tag {
    var id = ""
    var owner = ""
    var title = ""
    var members = mutableListOf<String>()
}

class TagSend {
    var id = ""
    var owner = ""
    var tags = listOf<String>()
    var users = listOf<String>()
    var content = ""
    var content_type = "txt"
    var timestamp = 0L
}

class Article {
    var id = ""
    var title = ""
    var author = ""
    var created_at = 0L
    var html = "" // image sources are "files/…", made absolute when sent
    var likers = mutableSetOf<String>()
    val img get() = "files/news/$id.jpg"
}

class Comment {
    var id = ""
    var article = ""
    var pid = "0"
    var author = ""
    var content = ""
    var created_at = 0L
    var likers = mutableSetOf<String>()
}

class World {
    var t0 = now()
    val users = linkedMapOf<String, User>()
    val sms = linkedMapOf<String, Code>()
    val captchas = linkedMapOf<String, Code>()
    var chat_status = 0
    val closed_channels = mutableSetOf<String>()
    val rooms = linkedMapOf<String, Room>()
    val leagues = linkedMapOf<String, League>()
    val teams = linkedMapOf<String, Team>()
    val matches = linkedMapOf<String, Match>()
    val companies = linkedMapOf<String, String>()
    val odds = mutableListOf<Odds>()
    val groups = linkedMapOf<String, Group>()
    val conversations = linkedMapOf<String, MutableList<Msg>>() // pair key "a_b" or gid
    val tags = linkedMapOf<String, Tag>()
    val tag_sends = mutableListOf<TagSend>()
    val articles = linkedMapOf<String, Article>()
    val comments = linkedMapOf<String, Comment>()
    val counters = linkedMapOf("uid" to 1009, "mid" to 1, "tag" to 3003, "comment" to 6004)

    fun next(kind: String): String {
        val n = counters.getValue(kind)
        counters[kind] = n + 1
        return n.toString()
    }

    fun userByToken(token: String?) = if (token.isNullOrEmpty()) null else users.values.find { token in it.tokens }
    fun userByPhone(phone: String) = users.values.find { it.phone == phone }
}

// STAND-IN DATA: the seed, times relative to T0 (= the moment of seeding).
fun seed(): World = World().apply {
    val t = t0
    listOf("Alice" to 0, "Bob" to 0, "Carol" to 3, "Dave" to 2, "Eve" to 4, "Frank" to 5, "Grace" to 1, "Henry" to 3)
        .forEachIndexed { i, (name, r) ->
            val id = 1001 + i
            users["$id"] = User().apply {
                uid = "$id"; phone = "1380000000${i + 1}"; password = "123456"; nickname = name; role = r
                logout_timestamp = t - (id % 7 + 1) * 600
            }
        }
    fun friends(a: String, b: String, remarkOfB: String = "") {
        users.getValue(a).friends[b] = remarkOfB
        users.getValue(b).friends[a] = ""
    }
    friends("1001", "1002", "Bobby")
    friends("1001", "1003")
    friends("1001", "1006")
    friends("1002", "1006")

    rooms["1003"] = Room().apply {
        id = "1003"
        val senders = listOf("1001", "1002", "1006")
        for (i in 1..25) history += Msg().apply {
            mid = next("mid"); from = senders[i % 3]; to = "1003"; type = "room"
            content = "stand-in message $i"; timestamp = t - (26 - i) * 60
        }
    }
    rooms["1008"] = Room().apply { id = "1008" }

    fun league(i: String, s: Int, names: List<String>, c: String, l: Int) {
        leagues[i] = League().apply { id = i; sport = s; zh = names[0]; zht = names[1]; hg = names[2]; color = c; level = l }
    }
    league("501", 1, listOf("英超", "英超", "E. League"), "#3F51B5", 1)
    league("502", 1, listOf("中甲", "中甲", "C. League"), "#009688", 0)
    league("601", 2, listOf("NBA", "NBA", "NBA"), "#C62828", 1)
    listOf(
        listOf("701", "红队", "紅隊", "Red FC"), listOf("702", "蓝队", "藍隊", "Blue FC"),
        listOf("703", "绿队", "綠隊", "Green FC"), listOf("704", "黄队", "黃隊", "Yellow FC"),
        listOf("801", "雄狮", "雄獅", "Lions"), listOf("802", "猛虎", "猛虎", "Tigers")
    ).forEachIndexed { i, n -> teams[n[0]] = Team().apply { id = n[0]; zh = n[1]; zht = n[2]; hg = n[3]; rank = "${i % 4 + 1}" } }

    fun match(i: String, s: Int, l: String, h: String, a: String, k: Long, st: Int, f: Match.() -> Unit = {}) {
        matches[i] = Match().apply { id = i; sport = s; league = l; home = h; away = a; kickoff = k; state = st; f() }
    }
    fun Match.stream(anchor: String) {
        streams += Stream().apply { this.anchor = anchor; cover = "files/cover/$anchor.jpg" }
    }
    match("30001", 1, "501", "701", "702", t - 37 * 60, 1) {
        on_time = "37"; stats["home_score"] = 1; stats["home_corner"] = 3; stats["away_corner"] = 1
        stats["home_yellow"] = 1; tv = 1; stream("1003")
    }
    match("30002", 1, "502", "703", "704", t + 3 * 3600, 0)
    match("30003", 1, "501", "702", "703", t - 3 * 3600, -1) {
        stats["home_score"] = 2; stats["away_score"] = 2; stats["home_score_up"] = 1; stats["away_score_up"] = 1
    }
    match("30004", 1, "501", "704", "701", t + 86400, 0) { stream("1003") }
    match("40001", 2, "601", "801", "802", t - 50 * 60, 2) {
        surplus_time = "5"; home_quarters = mutableListOf(25, 20); away_quarters = mutableListOf(22, 18)
        stats["home_score"] = 45; stats["away_score"] = 40; odds = "-3.5"; tv = 1; stream("1008")
    }

    companies["1"] = "Stand-in Co. A"
    companies["2"] = "Stand-in Co. B"
    val lines = mapOf(
        1 to mapOf(1 to listOf("0.5", "0.92", "0.96"), 2 to listOf("3.40", "1.85", "4.20"), 3 to listOf("2.5", "0.90", "0.98")),
        2 to mapOf(1 to listOf("3.5", "0.90", "0.94"), 2 to listOf("-", "1.55", "2.40"), 3 to listOf("210.5", "0.88", "0.96"))
    )
    for (m in listOf("30001", "40001")) for (co in listOf("1", "2")) for (ty in 1..3) for (row in 0..1) {
        val l = lines.getValue(matches.getValue(m).sport).getValue(ty)
        val sealed = m == "30001" && co == "2" && ty == 1 && row == 1
        odds += Odds().apply {
            match = m; company = co; type = ty; time = t - 7200 + row * 5400
            val shift = (co.toInt() - 1) * 0.02 + row * 0.01
            a = l[0]
            b = if (sealed) "seal" else "%.2f".format(Locale.ROOT, l[1].toDouble() + shift)
            c = if (sealed) "seal" else "%.2f".format(Locale.ROOT, l[2].toDouble() - shift)
        }
    }

    users.getValue("1001").follows["30001"] = 1

    groups["2001"] = Group().apply {
        gid = "2001"; name = "Stand-in Group A"; owner = "1001"; admins += "1002"
        members += listOf("1001", "1002", "1006", "1003"); names["1006"] = "Frankie"; pending += "1007"
        agree_join = 1; add_friend = "on"; forbid_talk = 0; show = 1; remark = "欢迎加入 Stand-in Group A"
    }
    groups["2002"] = Group().apply {
        gid = "2002"; name = "Stand-in Group B"; owner = "1003"; members += listOf("1003", "1001", "1005")
        agree_join = 0; add_friend = "off"
    }

    fun say(key: String, f: String, to: String, ty: String, ago: Long, body: String, ct: String = "txt", rm: String = "") {
        conversations.getOrPut(key) { mutableListOf() } += Msg().apply {
            mid = next("mid"); from = f; this.to = to; type = ty; content = body; content_type = ct; remark = rm
            timestamp = t - ago
        }
    }
    say("2001", "1001", "2001", "group", 3600, "大家好，这是 Stand-in Group A")
    say("2001", "1002", "2001", "group", 3000, "files/image/sample.jpg", "img", """{"imgParams":{"width":640,"height":480}}""")
    say("2001", "1006", "2001", "group", 2400, "files/video/sample.mp4", "video", "files/video/sample.mp4?vframe/jpg/offset/0")
    say("2001", "1001", "2001", "group", 1800, "files/doc/readme.txt", "file", """{"fileName":"readme.txt","fileSize":"1KB","fileType":"txt"}""")
    say(pairKey("1001", "1002"), "1002", "1001", "friend", 1200, "Hi Alice, 晚上看球吗？")
    say(pairKey("1001", "1002"), "1002", "1001", "friend", 1100, "files/voice/1.amr", "voice", "2")
    say(pairKey("1001", "1002"), "1002", "1001", "friend", 1000, "files/voice/2.amr", "voice", "3")

    tags["3001"] = Tag().apply { id = "3001"; owner = "1001"; title = "Family"; members += "1002" }
    tags["3002"] = Tag().apply { id = "3002"; owner = "1001"; title = "Work"; members += listOf("1006", "1003") }
    tag_sends += TagSend().apply {
        id = "3101"; owner = "1001"; tags = listOf("3001"); users = listOf("1002"); content = "周末一起吃饭"; timestamp = t - 86400
    }
    tag_sends += TagSend().apply {
        id = "3102"; owner = "1001"; tags = listOf("3001", "3002"); users = listOf("1002", "1006", "1003")
        content = "新年快乐"; timestamp = t - 7200
    }

    fun article(i: String, by: String, ago: Long, ti: String, text: String) {
        articles[i] = Article().apply {
            id = i; author = by; created_at = t - ago; title = ti
            html = "<p>$text</p>" + if (i == "5001") """<p><img src="files/news/5001.jpg" width="100%"/></p>""" else ""
        }
    }
    article("5001", "1003", 7200, "英超前瞻：红队主场迎战蓝队", "红队近五场四胜一平，蓝队客场防守稳固。")
    article("5002", "1008", 86400, "NBA 观察：雄狮与猛虎的对决", "雄狮本季主场胜率领先联盟。")
    article("5003", "1003", 2 * 86400, "中甲综述：绿队与黄队", "绿队与黄队积分相同，下轮直接对话。")
    articles.getValue("5001").likers += listOf("1002", "1006")
    fun comment(i: String, pid: String, by: String, ago: Long, text: String) {
        comments[i] = Comment().apply { id = i; article = "5001"; this.pid = pid; author = by; content = text; created_at = t - ago }
    }
    comment("6001", "0", "1002", 5400, "红队这场必胜！")
    comment("6002", "6001", "1001", 4800, "同意，主场优势明显")
    comment("6003", "0", "1006", 3600, "蓝队防守不差")
    comments.getValue("6001").likers += "1001"
}
