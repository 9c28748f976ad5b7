/*
 * Wraps the private "station01" SharedPreferences file; SocketClient reads the login token through
 * it. With a null Context every getter returns its default and every setter does nothing. Writes
 * use apply, so they are saved asynchronously.
 */
package com.meltabex.station01.util

import android.content.Context
import android.content.SharedPreferences

object SpHelper {

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("station01", Context.MODE_PRIVATE)

    fun getString(ctx: Context?, key: String, def: String): String? = ctx?.let { prefs(it).getString(key, def) } ?: def

    fun putString(ctx: Context?, key: String, value: String?) {
        ctx?.let { prefs(it).edit().putString(key, value).apply() }
    }

    fun getBoolean(ctx: Context?, key: String, def: Boolean): Boolean = ctx?.let { prefs(it).getBoolean(key, def) } ?: def

    @JvmStatic
    fun putBoolean(ctx: Context?, key: String, value: Boolean) {
        ctx?.let { prefs(it).edit().putBoolean(key, value).apply() }
    }

    @JvmStatic
    fun getInt(ctx: Context?, key: String, def: Int): Int = ctx?.let { prefs(it).getInt(key, def) } ?: def

    @JvmStatic
    fun putInt(ctx: Context?, key: String, value: Int) {
        ctx?.let { prefs(it).edit().putInt(key, value).apply() }
    }
}
