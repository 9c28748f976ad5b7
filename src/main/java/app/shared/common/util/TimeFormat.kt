/*
 * Two formatters told apart by argument type: Int seconds give MM-dd HH:mm, and Long millis give
 * compact yyyyMMddHHmmss digits.
 */
package app.shared.common.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeFormat {

    /**
     * seconds * 1000L widens to Long first. An Int product would overflow above 2147483 seconds.
     */
    fun format(seconds: Int): String = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(seconds * 1000L))

    fun format(millis: Long): String = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date(millis))
}
