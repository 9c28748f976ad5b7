/*
 * Keeps two OkHttp WebSockets open and turns their JSON frames into EventBus posts, chat database
 * writes or ScoreListener calls. start registers the object on EventBus, so login changes reach
 * onLoginEvent, and opens whichever of roomSocket and matchSocket is null. stop closes both and
 * cancels any pending reopen. onClosed and onFailure both go through closed, which clears the
 * matching field and posts reopen three seconds later on the main looper. Every read and write of
 * the two fields holds the SocketClient monitor, including the frame check in
 * FrameListener.onMessage.
 */
package com.meltabex.station01.net

import android.os.Handler
import android.os.Looper
import app.shared.common.event.LoginEvent
import app.shared.common.net.HostConfig
import app.shared.core.view.score.ScoreListener
import com.alibaba.fastjson.JSON
import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.DeleteRoomMsgData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.event.DeleteMsgNotice
import com.meltabex.station01.event.PageInitEvent
import com.meltabex.station01.event.RoomMsgEvent
import com.meltabex.station01.util.SpHelper
import com.score.app.event.RefreshEvent
import com.score.app.event.ScoreEvent
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

/**
 * The two server sockets: the room socket ([HostConfig.wsHost], sent the login token) and the
 * match socket ([HostConfig.matchWsHost]). Frames are `{"type": …, "data": …}`; the client sends nothing.
 */
object SocketClient {

    /** Receives the match socket's live / time / tv frames on the main thread; set by the host of MatchFootView. */
    @Volatile
    var scoreListener: ScoreListener? = null

    /**
     * Null means closed or never opened, and start opens only the null ones. Callbacks compare
     * their WebSocket with these by identity to tell current sockets from replaced ones.
     */
    private var roomSocket: WebSocket? = null
    private var matchSocket: WebSocket? = null
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * A single Runnable instance, posted by closed, so stop can cancel a pending reconnect with
     * removeCallbacks.
     */
    private val reopen = Runnable { start() }

    /** Opens whichever socket is not open. */
    @Synchronized
    fun start() {
        // EventBus throws when a subscriber registers twice, and start runs again on every
        // reconnect, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        if (roomSocket == null) {
            val request = Request.Builder().url(HostConfig.wsHost)
            val token = SpHelper.getString(App.instance, "token", "")
            // A missing or empty token opens the room socket without an Authorization header.
            if (!token.isNullOrEmpty()) request.addHeader("Authorization", token)
            roomSocket = OkClientHelper.socketClient.newWebSocket(request.build(), RoomListener())
        }
        if (matchSocket == null) {
            val request = Request.Builder().url(HostConfig.matchWsHost).build()
            matchSocket = OkClientHelper.socketClient.newWebSocket(request, MatchListener())
        }
    }

    @Synchronized
    fun stop() {
        // Removing the queued reopen first stops a reconnect scheduled by an earlier failure from
        // reopening the sockets after stop.
        mainHandler.removeCallbacks(reopen)
        roomSocket?.close(1000, null)
        matchSocket?.close(1000, null)
        // Clearing the fields makes the later onClosed callbacks for these sockets fail the
        // identity check in closed, so no reconnect is scheduled.
        roomSocket = null
        matchSocket = null
    }

    /** Login or logout changes the token, so the room socket is reopened with the new one. */
    @Subscribe
    fun onLoginEvent(event: LoginEvent) {
        // The room socket is closed and nulled under the lock, so start builds a fresh request
        // with the token as stored now. The match socket stays open.
        synchronized(this) {
            roomSocket?.close(1000, null)
            roomSocket = null
        }
        start()
    }

    /** A socket that closed or failed without [stop] asking for it is reopened after a short delay. */
    @Synchronized
    private fun closed(webSocket: WebSocket) {
        // Callbacks from sockets already stopped or replaced stop here. This keeps a late onClosed
        // from clearing a newer socket or scheduling a reconnect.
        if (roomSocket !== webSocket && matchSocket !== webSocket) return
        if (roomSocket === webSocket) roomSocket = null
        if (matchSocket === webSocket) matchSocket = null
        // If both sockets drop, reopen is posted twice. The first run opens both sockets, and the
        // second finds both fields set and opens nothing.
        mainHandler.postDelayed(reopen, 3000)
    }

    private fun post(event: Any) = EventBus.getDefault().post(event)

    /**
     * scoreListener is read only when the posted block runs, so a listener cleared in between gets
     * nothing. Exceptions from parsing data or from the listener are printed instead of reaching
     * the looper.
     */
    private fun toListener(block: ScoreListener.() -> Unit) {
        mainHandler.post {
            try {
                scoreListener?.block()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private abstract class FrameListener : WebSocketListener() {

        abstract fun onFrame(type: String?, data: String)

        override fun onMessage(webSocket: WebSocket, text: String) {
            // The lock keeps the identity check and dispatch consistent with start, stop and
            // closed, which change the fields.
            synchronized(SocketClient) {
                // Frames still arriving on a socket that was stopped or replaced are dropped.
                if (webSocket !== roomSocket && webSocket !== matchSocket) return
                try {
                    val frame = JSON.parseObject(text)
                    // A frame with no data is dropped by the elvis return. A missing type reaches
                    // onFrame as null and matches no branch. Parse errors skip the frame.
                    onFrame(frame.getString("type"), frame.getString("data") ?: return)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close handshake with a normal close. OkHttp then calls
            // onClosed, which goes to closed and schedules the reconnect.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)
    }

    private class RoomListener : FrameListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Posted on every successful open of the room socket, including reconnects.
            post(PageInitEvent("init"))
        }

        override fun onFrame(type: String?, data: String) {
            when (type) {
                "room_msg" -> post(RoomMsgEvent(JSON.parseObject(data, MsgBean::class.java)))
                "room_msg_del" -> post(JSON.parseObject(data, DeleteRoomMsgData::class.java))
                "room_msg_clear" -> post(DeleteMsgNotice(JSON.parseObject(data, DeleteRoomMsgData::class.java)))
                "chat_msg" -> {
                    val bean = JSON.parseObject(data, MsgBean::class.java)
                    // orientation is 1 when from equals App.userId and 0 otherwise; it is set
                    // before the bean is stored.
                    bean.orientation = if (bean.from == App.userId) 1 else 0
                    // With no App.instance the message is not stored.
                    App.instance?.let { DbDao.getInstance(it) }?.insertChatMsg(bean)
                }
                "chat_revoke" -> App.instance?.let { DbDao.getInstance(it) }?.revokeMsg(JSON.parseObject(data).getString("mid"))
            }
        }
    }

    private class MatchListener : FrameListener() {

        /**
         * score and refresh frames are posted to EventBus. live, time and tv frames go to the
         * single scoreListener on the main thread. Other types are ignored.
         */
        override fun onFrame(type: String?, data: String) {
            when (type) {
                "score" -> post(ScoreEvent(data))
                "live" -> toListener { onLiveEvents(JSONArray(data)) }
                "time" -> toListener { onMatchTimeChanged(JSONArray(data)) }
                "tv" -> toListener { onTvChanged(JSONObject(data), "tv") }
                "refresh" -> post(RefreshEvent())
            }
        }
    }
}
