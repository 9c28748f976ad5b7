/*
 * Logs a message, prefixed by its time, as a logcat warning.
 */
package app.shared.common.util

import android.util.Log

object ErrorLogger {

    fun write(msg: String, time: Long) {
        Log.w("ErrorLogger", "$time $msg")
    }
}
