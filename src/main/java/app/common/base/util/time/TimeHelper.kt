/*
 * True when two millisecond times are under five minutes apart; exactly 300000 ms apart gives
 * false.
 */
package app.common.base.util.time

import kotlin.math.abs

object TimeHelper {

    fun isSameTime(t1: Long, t2: Long): Boolean = abs(t1 - t2) < 5 * 60 * 1000L
}
