/*
 * Converts dp to pixels with the display density and takes file names from URLs.
 */
package lib.common.ui.util

import android.content.Context
import android.util.TypedValue

object CommonUtils {

    fun dp2px(ctx: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.resources.displayMetrics)

    /**
     * Drops the query, then the fragment, then keeps the text after the last slash:
     * "a/b.png?x=1#y" gives "b.png".
     */
    fun getFileName(url: String): String = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
}
