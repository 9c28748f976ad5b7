/*
 * Draws 27 index letters, A to Z then #, each centered in one of 27 equal cells down the view.
 * Each touch's y picks one of them. Down and move events act only when the letter changes: they
 * show it in the bound TextView, report it and highlight it. Up or cancel hides the TextView,
 * reports the letter under the finger and clears the highlight. Every touch event is consumed.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * The A–Z/# index strip of contact lists. While a finger is on it the touched letter is shown in
 * the bound TextView and reported to the listener; lifting the finger reports it once more.
 */
class SideBar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 11 * resources.displayMetrics.scaledDensity
    }
    private var textView: TextView? = null
    private var listener: OnTouchingLetterChangedListener? = null
    /**
     * -1 means no letter is highlighted.
     */
    private var choose = -1

    interface OnTouchingLetterChangedListener {
        fun onTouchEvent(s: String?)
        fun onUpEvent(s: String?)
    }

    fun setTextView(tv: TextView) {
        textView = tv
    }

    fun setOnTouchingLetterChangedListener(l: OnTouchingLetterChangedListener) {
        listener = l
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = height.toFloat() / LETTERS.size
        LETTERS.forEachIndexed { i, letter ->
            paint.color = if (i == choose) Color.parseColor("#1FCDC9") else Color.parseColor("#666666")
            // Centers each letter vertically in its cell. Ascent is negative, so subtracting half
            // of descent plus ascent moves the baseline down by half the text height.
            canvas.drawText(letter, width / 2f, cell * i + cell / 2 - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Scales y to a letter index and clamps it, so dragging past either end picks A or #. For
        // example, y 550 in a 540 px view gives 27, clamped to 26.
        val index = (event.y / height * LETTERS.size).toInt().coerceIn(0, LETTERS.size - 1)
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (index != choose) {
                    choose = index
                    textView?.text = LETTERS[index]
                    textView?.visibility = VISIBLE
                    listener?.onTouchEvent(LETTERS[index])
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                textView?.visibility = GONE
                listener?.onUpEvent(LETTERS[index])
                choose = -1
                invalidate()
            }
        }
        return true
    }

    private companion object {
        val LETTERS = ('A'..'Z').map { it.toString() } + "#"
    }
}
