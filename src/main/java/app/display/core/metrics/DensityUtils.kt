/*
 * Static helpers for screen size, density, text emptiness and network state, each read from the
 * given context.
 */
package app.display.core.metrics

import android.content.Context
import android.net.ConnectivityManager
import android.widget.EditText

class DensityUtils {

    companion object {

        /**
         * Whitespace-only text counts as empty. The result depends only on the text.
         */
        fun isEmpty(et: EditText, flag: Int): Boolean = et.text.toString().trim().isEmpty()

        @Suppress("DEPRECATION")
        fun isNetworkAvailable(ctx: Context): Boolean {
            // A missing service and no active network both give false.
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return cm?.activeNetworkInfo?.isConnected == true
        }

        fun getScreenWidth(ctx: Context): Int = ctx.resources.displayMetrics.widthPixels

        fun getScreenHeight(ctx: Context): Int = ctx.resources.displayMetrics.heightPixels

        fun density(ctx: Context): Float = ctx.resources.displayMetrics.density
    }
}
