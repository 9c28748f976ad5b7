/*
 * Reads the platform's navigation bar and status bar heights in pixels by resource name. A name
 * the platform lacks yields 0.
 */
package app.display.base.metrics

import android.content.Context

object DensityHolder {

    fun getNavBarHeight(ctx: Context): Int = androidDimen(ctx, "navigation_bar_height")

    fun getStatusBarHeight(ctx: Context): Int = androidDimen(ctx, "status_bar_height")

    private fun androidDimen(ctx: Context, name: String): Int {
        val id = ctx.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) ctx.resources.getDimensionPixelSize(id) else 0
    }
}
