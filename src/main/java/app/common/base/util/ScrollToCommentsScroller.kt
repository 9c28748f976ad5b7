/*
 * A smooth scroller that stops with the target item's top aligned to the top of the list.
 */
package app.common.base.util

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

class ScrollToCommentsScroller(ctx: Context) : LinearSmoothScroller(ctx) {

    override fun getVerticalSnapPreference(): Int = SNAP_TO_START
}
