/*
 * Renders epoch milliseconds as yyyy-MM-dd HH:mm in the default locale, using a new formatter per
 * call.
 */
package app.common.base.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {

    fun format(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
}
