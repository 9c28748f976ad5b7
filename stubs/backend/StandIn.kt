// Stand-in for the app's backend server (not the real one): the HTTP/websocket server, routing, envelopes,
// the sockets and the stand-in-only /standin endpoints. Listens on 127.0.0.1 only.
package standin

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.net.URLDecoder
import java.util.logging.Level
import java.util.logging.Logger

typealias Api = (Call) -> Any?

class Fail(val code: Int, override val message: String) : RuntimeException(message)

fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)

/** A handler's answer with its own message; any other return value is the `data` of a "成功" answer. */
class Ok(val data: Any?, val msg: String)

/** Ordered JSON object; null values are left out (the app's parser rejects JSON null). */
fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject(true).apply { kv.forEach { (k, v) -> if (v != null) put(k, v) } }

fun json(v: Any?): String = JSON.toJSONString(v, SerializerFeature.DisableCircularReferenceDetect)

fun absUrl(base: String, path: String) = if (path.startsWith("files/")) base + path else path

class Call(val w: World, val params: Map<String, String>, val arg: String, val me: User?, val base: String) {
    fun p(name: String) = params[name] ?: ""
    fun user(): User = me ?: fail(401, "请先登录")
    fun url(path: String) = absUrl(base, path)
}

class Routes {
    val map = HashMap<String, Api>()
    operator fun String.invoke(h: Api) {
        map[this] = h
    }
}

class Sock(val ws: WebSocket, val uid: String?, val base: String)

object StandIn {
    internal val lock = Any()
    internal var w = seed()
    internal val chatSocks = mutableListOf<Sock>()
    internal val matchSocks = mutableListOf<Sock>()
    private var server: MockWebServer? = null
    private val api = Routes().apply { account(); rooms(); matches(); messages(); groups(); tags(); news() }.map

    @Synchronized
    fun start(port: Int): String {
        server?.let { return "http://127.0.0.1:${it.port}/" }
        System.setProperty("java.awt.headless", "true")
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        synchronized(lock) {
            w = seed()
            Files.generate(w)
        }
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return "http://127.0.0.1:${s.port}/"
    }

    @Synchronized
    fun stop() {
        synchronized(lock) { closeSockets() }
        server?.shutdown()
        server = null
    }

    private fun closeSockets() {
        val all = chatSocks + matchSocks
        chatSocks.clear()
        matchSocks.clear()
        all.forEach { it.ws.close(1001, "stand-in reset") }
    }

    private fun handle(r: RecordedRequest): MockResponse = try {
        val target = r.path ?: "/"
        val path = target.substringBefore('?').trimStart('/')
        val query = target.substringAfter('?', "")
        val base = "http://${r.getHeader("Host") ?: "127.0.0.1:${server?.port}"}/"
        val params = LinkedHashMap<String, String>()
        parse(query, params)
        if (r.method == "POST") parse(r.body.readUtf8(), params)
        when {
            path == "ws" -> MockResponse().withWebSocketUpgrade(SocketListener(true, r.getHeader("Authorization"), base))
            path == "match_ws" -> MockResponse().withWebSocketUpgrade(SocketListener(false, null, base))
            path == "host.json" -> answer(200, json(hostJson(base)))
            path.startsWith("files/") -> synchronized(lock) { Files.serve(path, query, r.method == "HEAD") }
            path.startsWith("h5/") -> synchronized(lock) { h5(w, path.removePrefix("h5/"), params) }
            path.startsWith("standin/") -> synchronized(lock) { standin(path.removePrefix("standin/"), params, base) }
            path.startsWith("v1/") -> synchronized(lock) { v1(r, path.removePrefix("v1/"), params, base) }
            else -> answer(404, "not found", "text/plain")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        answer(500, json(obj("code" to 500, "msg" to (e.message ?: "error"))))
    }

    private fun parse(s: String, into: MutableMap<String, String>) {
        for (kv in s.split('&')) {
            if (kv.isEmpty()) continue
            into[decode(kv.substringBefore('='))] = decode(kv.substringAfter('=', ""))
        }
    }

    private fun decode(s: String) = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (e: IllegalArgumentException) {
        s
    }

    private fun hostJson(base: String): JSONObject {
        val ws = base.replaceFirst("http", "ws")
        return obj("android_api" to base, "android_ws" to ws + "ws", "android_match_ws" to ws + "match_ws", "h5" to base + "h5/")
    }

    private fun v1(r: RecordedRequest, path: String, params: Map<String, String>, base: String): MockResponse {
        if (r.method == "HEAD") return if (path == "get_version") MockResponse() else answer(404, "")
        val token = r.getHeader("Authorization")?.trim().orEmpty()
        val me = w.userByToken(token)
        if (token.isNotEmpty() && me == null) return envelope(401, "登录已过期，请重新登录")
        var h = api[path]
        var arg = ""
        if (h == null && '/' in path) {
            h = api[path.substringBeforeLast('/') + "/*"]
            arg = path.substringAfterLast('/')
        }
        if (h == null) return envelope(404, "接口不存在", http = 404)
        return try {
            when (val res = h(Call(w, params, arg, me, base))) {
                is Ok -> envelope(200, res.msg, res.data)
                null, Unit -> envelope(200, "成功")
                else -> envelope(200, "成功", res)
            }
        } catch (f: Fail) {
            envelope(f.code, f.message)
        }
    }

    private fun envelope(code: Int, msg: String, data: Any? = null, http: Int = 200) =
        answer(http, json(obj("code" to code, "msg" to msg, "data" to data)))

    private fun standin(path: String, params: Map<String, String>, base: String): MockResponse {
        val c = Call(w, params, path.substringAfter('/', ""), null, base)
        return try {
            val out: Any = when (path.substringBefore('/')) {
                "sms" -> w.sms[c.p("phone")]?.takeIf { it.expires_at > now() }
                    ?.let { obj("phone" to c.p("phone"), "code" to it.code, "expires_at" to it.expires_at) }
                    ?: fail(404, "no live code")
                "match" -> updateMatch(c)
                "room_notice" -> roomNotice(c)
                "chatroom_status" -> {
                    w.chat_status = c.p("status").toIntOrNull() ?: w.chat_status
                    params["channels"]?.let { cs ->
                        w.closed_channels.clear()
                        w.closed_channels += cs.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    }
                    obj("status" to w.chat_status, "channels" to w.closed_channels.toList())
                }
                "dump" -> JSON.parseObject(json(w)).apply { put("online", chatSocks.mapNotNull { it.uid }.distinct()) }
                "reset" -> {
                    closeSockets()
                    w = seed()
                    obj("ok" to true)
                }
                else -> fail(404, "unknown stand-in endpoint")
            }
            answer(200, json(out))
        } catch (f: Fail) {
            answer(f.code, json(obj("code" to f.code, "msg" to f.message)))
        }
    }

    private class SocketListener(val chat: Boolean, val token: String?, val base: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                if (!chat) {
                    matchSocks += Sock(webSocket, null, base)
                    return
                }
                val u = w.userByToken(token)
                chatSocks += Sock(webSocket, u?.uid, base)
                if (u != null) chatHistory(w, u).forEach { webSocket.send(frame("chat_msg", msgJson(w, it, base))) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(ws: WebSocket) {
            synchronized(lock) {
                matchSocks.removeAll { it.ws === ws }
                val s = chatSocks.find { it.ws === ws } ?: return
                chatSocks.remove(s)
                if (s.uid != null && chatSocks.none { it.uid == s.uid }) w.users[s.uid]?.logout_timestamp = now()
            }
        }
    }
}

fun answer(http: Int, body: String, type: String = "application/json; charset=utf-8"): MockResponse =
    MockResponse().setResponseCode(http).setHeader("Content-Type", type).setBody(Buffer().writeUtf8(body))

fun frame(type: String, data: Any) = json(obj("type" to type, "data" to data))

fun online(uid: String) = StandIn.chatSocks.any { it.uid == uid }

/** Room-socket frames go to every open /ws socket (the app's socket client sends no join). */
fun pushRoom(type: String, data: (String) -> Any) = StandIn.chatSocks.forEach { it.ws.send(frame(type, data(it.base))) }

fun pushChat(uids: Collection<String>, type: String, data: (String) -> Any) =
    StandIn.chatSocks.filter { it.uid in uids }.forEach { it.ws.send(frame(type, data(it.base))) }

fun pushMatch(type: String, data: Any) = StandIn.matchSocks.forEach { it.ws.send(frame(type, data)) }

fun main(args: Array<String>) {
    val i = args.indexOf("--port")
    val port = (if (i >= 0) args.getOrNull(i + 1) else System.getenv("STANDIN_PORT"))?.toIntOrNull() ?: 8765
    println("STANDIN_URL=" + StandIn.start(port))
    Runtime.getRuntime().addShutdownHook(Thread { StandIn.stop() })
    Thread.sleep(Long.MAX_VALUE)
}
