// Stand-in for the app's backend server (not the real one): accounts, friends and app status.
package standin

import com.alibaba.fastjson.JSONObject
import java.util.Base64
import kotlin.random.Random

private val PHONE = Regex("^1[3-9]\\d{9}$")
private const val CAPTCHA_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789"

/** BaseUserBean / ExtUserBean as the app parses it; `remark` is the viewer's remark for the user. */
fun userJson(c: Call, u: User, viewer: User? = c.me): JSONObject {
    val remark = viewer?.friends?.get(u.uid)?.ifEmpty { null }
    val first = (remark ?: u.nickname).firstOrNull()?.uppercaseChar()
    return obj(
        "uid" to u.uid, "nickname" to u.nickname, "remark" to remark, "avatar" to c.url(u.avatar),
        "letter" to if (first != null && first in 'A'..'Z') "$first" else "#",
        "state" to if (online(u.uid)) "online" else "offline", "logout_timestamp" to u.logout_timestamp
    )
}

fun Call.userArg(name: String = "uid"): User = w.users[p(name)] ?: fail(404, "用户不存在")

private fun Call.checkCode(phone: String) {
    val live = w.sms[phone]
    if (live == null || live.expires_at < now() || live.code != p("code").trim()) fail(400, "验证码错误或已过期")
}

private fun ownJson(c: Call, u: User) = userJson(c, u, u).apply {
    put("role", u.role)
    put("phone", u.phone)
}

internal fun Routes.account() {
    "send_sms" { c ->
        val phone = c.p("phone").trim()
        if (!PHONE.matches(phone)) fail(400, "手机号格式错误")
        val key = c.p("key")
        if (key.isNotEmpty()) {
            val cap = c.w.captchas.remove(key)
            if (cap == null || cap.expires_at < now() || !cap.code.equals(c.p("img_code").trim(), true)) fail(400, "图形验证码错误")
        }
        val code = (100000 + Random.nextInt(900000)).toString()
        c.w.sms[phone] = Code().apply { this.code = code; expires_at = now() + 300 }
        println("[stand-in] SMS $phone $code")
        Ok(null, "验证码已发送")
    }
    "get_captcha" { c ->
        val text = (1..4).map { CAPTCHA_CHARS.random() }.joinToString("")
        val key = newKey()
        c.w.captchas[key] = Code().apply { code = text; expires_at = now() + 300 }
        obj("img" to "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.captcha(text)), "key" to key)
    }
    "register" { c ->
        val phone = c.p("phone").trim()
        val password = c.p("password").trim()
        if (!PHONE.matches(phone)) fail(400, "手机号格式错误")
        c.checkCode(phone)
        if (c.w.userByPhone(phone) != null) fail(400, "该手机号已注册")
        if (password.length < 6) fail(400, "密码至少6位")
        val u = User().apply {
            uid = c.w.next("uid"); this.phone = phone; this.password = password; nickname = "用户" + phone.takeLast(4)
            logout_timestamp = now()
        }
        c.w.users[u.uid] = u
        c.w.sms.remove(phone)
        Files.avatar(u)
        Ok(ownJson(c, u), "注册成功")
    }
    "reset_password" { c ->
        val phone = c.p("phone").trim()
        val u = c.w.userByPhone(phone) ?: fail(404, "该手机号未注册")
        c.checkCode(phone)
        val password = c.p("password").trim()
        if (password.length < 6) fail(400, "密码至少6位")
        u.password = password
        u.tokens.clear()
        c.w.sms.remove(phone)
        Ok(null, "密码已重置")
    }
    "login" { c ->
        val u = c.w.userByPhone(c.p("phone").trim())?.takeIf { it.password == c.p("password") } ?: fail(400, "手机号或密码错误")
        val token = newKey()
        u.tokens += token
        Ok(ownJson(c, u).apply { put("token", token) }, "登录成功")
    }
    "user/detail" { c ->
        val me = c.user()
        val u = c.userArg()
        userJson(c, u).apply { put("is_friend", if (u.uid in me.friends) 1 else 0) }
    }
    "add_friend" { c ->
        val me = c.user()
        val u = c.userArg()
        if (u.uid == me.uid) fail(400, "不能添加自己")
        if (u.uid in me.friends) fail(400, "你们已经是好友")
        me.friends[u.uid] = ""
        u.friends[me.uid] = ""
        Ok(null, "已添加好友")
    }
    "get_friend_list" { c ->
        val me = c.user()
        val list = me.friends.keys.mapNotNull { c.w.users[it] }.map { userJson(c, it) }
            .sortedWith(compareBy({ it.getString("letter") == "#" }, { it.getString("letter") }, { it.getString("nickname") }))
        obj("list" to list)
    }
    "chatroom_status" { c ->
        obj("status" to c.w.chat_status, "channels" to if (c.p("channel") in c.w.closed_channels) 1 else 0)
    }
    "get_version" { c -> obj("version" to "1.0.4", "url" to c.url("files/app-1.0.4.apk")) }
}
