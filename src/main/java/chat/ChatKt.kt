/*
 * Provides two chat-screen helpers. One builds the list of tab titles for the current app mode.
 * The other posts a text message to the room endpoint and reports the outcome through a plain
 * three-argument callback.
 */
package chat

import android.app.Activity
import android.content.Context
import com.meltabex.station01.R
import com.meltabex.station01.entity.live.SendMsgData
import com.meltabex.station01.net.OkClientHelper
import app.shared.common.base.AppContextHolder
import okhttp3.FormBody
import app.shared.common.net.HttpCallback

/**
 * This is a fixed four-title array, separate from getTabTitles, which builds its list from string
 * resources.
 */
val tabNames = arrayOf("聊天室", "主播", "直播", "私信")


/**
 * Simple and minimal modes both yield the same three titles; any other mode yields six, the last
 * being a literal rather than a resource. If both mode checks were true, the simple branch wins
 * because when stops at the first match.
 */
fun Context.getTabTitles(): List<String> {
    return when {
        AppContextHolder.isSimpleMode() -> {
            listOf(
                getString(R.string.string_chat_room),
                getString(R.string.string_live_date),
                getString(R.string.string_anchor),
            )
        }
        AppContextHolder.isMinimalMode() -> {
            listOf(
                getString(R.string.string_chat_room),
                getString(R.string.string_live_date),
                getString(R.string.string_anchor),
            )
        }
        else -> {
            listOf(
                getString(R.string.string_chat_room),
                getString(R.string.string_live_date),
                getString(R.string.string_odd),
                getString(R.string.string_analyst),
                getString(R.string.string_anchor),
                "私信"
            )
        }
    }
}


/**
 * The callback receives (code, text, message): on code 200, the new message's mid and the server
 * message; on any other server code, the server message twice; on transport failure, code 201 with
 * two empty strings.
 */
fun Activity.sendMessage(
    to: String?,
    msg: String,
    callback: (Int, String, String) -> Unit
) {
    OkClientHelper.post2(this, "send_room", FormBody.Builder()
        .add("to", to.toString())
        .add("content", msg).add("content_type", "txt").build(),
        SendMsgData::class.java,
        object : HttpCallback {
            override fun onFailure(result: Any?) {
                callback(201, "", "")
            }

            override fun onSuccess(result: Any?) {
                (result as SendMsgData).let {
                    if (it.code == 200) {
                        callback(it.code, it.data.mid, it.msg)
                    } else
                        callback(it.code, it.msg, it.msg)
                }
            }
        })
}
