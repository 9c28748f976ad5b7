/*
 * Stores objects as fastjson text in the private "cache" SharedPreferences file and reads them
 * back by class. getObject returns null when the key is absent or the text does not parse into
 * clazz. Saving null removes the key, and clear ignores a null Context.
 */
package lib.app.base.util

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON

object CacheUtils {

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("cache", Context.MODE_PRIVATE)

    fun <T> getObject(ctx: Context, key: String, clazz: Class<T>): T? {
        val json = prefs(ctx).getString(key, null) ?: return null
        return try {
            JSON.parseObject(json, clazz)
        } catch (e: Exception) {
            null
        }
    }

    fun save(ctx: Context, key: String, value: Any?) {
        prefs(ctx).edit().putString(key, if (value == null) null else JSON.toJSONString(value)).apply()
    }

    fun clear(ctx: Context?, key: String) {
        ctx ?: return
        prefs(ctx).edit().remove(key).apply()
    }
}
