/*
 * Forwards a debug message to logcat under the given tag.
 */
package app.shared.common.util

import android.util.Log

object LogUtil {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
