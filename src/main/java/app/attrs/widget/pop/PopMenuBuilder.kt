/*
 * Builds a horizontal popup of text entries from the items set beforehand and shows it above an
 * anchor view. A click dismisses the popup and then reports the chosen PopItem to the listener.
 */
package app.attrs.widget.pop

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import lib.common.ui.util.CommonUtils

class PopMenuBuilder(private val context: Context) {

    private var items: List<PopItem> = emptyList()
    private var listener: PopItemClickListener? = null

    fun setItems(items: List<PopItem>): PopMenuBuilder {
        this.items = items
        return this
    }

    fun setOnItemClickListener(l: PopItemClickListener): PopMenuBuilder {
        listener = l
        return this
    }

    /**
     * Shows the menu above the anchor; orientation 1 (own message, right side) aligns it to the anchor's right
     * edge. Nothing is shown while messages are being multi-selected.
     */
    fun show(anchor: View, isSelect: Boolean, orientation: Int) {
        // An empty item list also shows nothing.
        if (isSelect || items.isEmpty()) return
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        // focusable is true, so the popup takes focus while it is open.
        val popup = PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.setBackgroundDrawable(ColorDrawable(Color.parseColor("#CC333333")))
        val padding = CommonUtils.dp2px(context, 10f).toInt()
        for (item in items) {
            val text = TextView(context)
            text.text = item.title
            text.setTextColor(Color.WHITE)
            text.setPadding(padding, padding, padding, padding)
            text.setOnClickListener {
                popup.dismiss()
                listener?.onItemClick(item)
            }
            row.addView(text)
        }
        // UNSPECIFIED lets the row take its natural size, which the offsets below need before the
        // popup lays it out.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // For example, anchor width 600 and row width 250 give x 350, so both right edges line up.
        // Other orientations keep the left edges aligned.
        val x = if (orientation == 1) anchor.width - row.measuredWidth else 0
        // showAsDropDown places the popup below the anchor. Lifting it by the anchor height plus
        // its own height puts it just above, e.g. 120 + 80 gives -200.
        popup.showAsDropDown(anchor, x, -(anchor.height + row.measuredHeight))
    }
}
