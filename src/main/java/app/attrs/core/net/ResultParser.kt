package app.attrs.core.net

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

object ResultParser {

    /** The "msg" of a JSON answer, the text of any other string, "" for null. */
    fun parseMessage(result: Any?): String? {
        if (result == null) return ""
        if (result !is String) return result.toString()
        val json = try {
            JSON.parse(result) as? JSONObject
        } catch (e: Exception) {
            null
        }
        return if (json != null && json.containsKey("msg")) json.getString("msg") else result
    }
}
