/*
 * Turns elapsed seconds into a coarse age label, rounding down, e.g. 7199 gives 1小时前.
 */
package com.app.base.util

object TimeUtils {

    fun format(elapsedSeconds: Long): String = when {
        elapsedSeconds < 60 -> "刚刚"
        elapsedSeconds < 3600 -> "${elapsedSeconds / 60}分钟前"
        elapsedSeconds < 86400 -> "${elapsedSeconds / 3600}小时前"
        else -> "${elapsedSeconds / 86400}天前"
    }
}
