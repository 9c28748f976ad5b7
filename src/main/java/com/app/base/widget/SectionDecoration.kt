/*
 * Draws a band with text above the first item of each run of items that share a header text.
 * Subclasses return that text per adapter position. getItemOffsets reserves the band's height
 * above such an item, and onDraw paints the band and text into that space.
 */
package com.app.base.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class SectionDecoration(ctx: Context) : RecyclerView.ItemDecoration() {

    private val metrics = ctx.resources.displayMetrics
    /**
     * Band height and text indent are in dp and text size in sp, all converted to pixels for this
     * display.
     */
    private val bandHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics).toInt()
    private val textLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
    private val bandPaint = Paint().apply { color = Color.parseColor("#F5F5F5") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#999999")
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, metrics)
    }

    abstract fun getHeaderText(position: Int): String?

    fun setHeaderColor(color: Int) {
        bandPaint.color = color
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
    }

    private fun hasHeader(position: Int): Boolean {
        // Children being removed report NO_POSITION and get no band.
        if (position == RecyclerView.NO_POSITION) return false
        val text = getHeaderText(position) ?: return false
        // For example, texts A, A, B give bands at positions 0 and 2. Null text never gets a band.
        return position == 0 || text != getHeaderText(position - 1)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.top = if (hasHeader(parent.getChildAdapterPosition(view))) bandHeight else 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (!hasHeader(position)) continue
            // The band fills the offset above the child and ends at its top edge.
            val bottom = child.top.toFloat()
            val top = bottom - bandHeight
            c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), bottom, bandPaint)
            val fm = textPaint.fontMetrics
            // Centers the text vertically. For example, a 90 px band with font top -40 and bottom
            // 10 gives a baseline 60 px below the band top.
            val baseline = top + (bandHeight - fm.bottom - fm.top) / 2
            // Non-null here, because hasHeader just returned true for this position.
            c.drawText(getHeaderText(position)!!, parent.paddingLeft + textLeft, baseline, textPaint)
        }
    }
}
