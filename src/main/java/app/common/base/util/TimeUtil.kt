/*
 * seconds is an epoch time; its age from now, in seconds, goes to TimeUtils.format.
 */
package app.common.base.util

import com.app.base.util.TimeUtils

object TimeUtil {

    fun formatRelative(seconds: Number): String = TimeUtils.format(System.currentTimeMillis() / 1000 - seconds.toLong())
}
