/*
 * Draws BARS vertical bars centered in the view and animates them by shifting which LEVELS entry
 * each bar uses. While animating, each onDraw advances frame and schedules another draw FRAME_MS
 * later. The loop runs only through these redraws and ends at the first draw after animating is
 * cleared.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Voice-playback bars. While animating the bar heights cycle every frame; when stopped they keep
 * their last heights, or return to rest if `reset` was passed.
 */
class PlayVoiceWaveView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private var animating = false
    private var frame = 0

    fun startAnimating(reset: Boolean) {
        setAnimating(true, reset)
    }

    fun setAnimating(animating: Boolean, reset: Boolean) {
        this.animating = animating
        if (reset) frame = 0
        invalidate()
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Bars and gaps share the width equally, so five bars need nine slots. A 90 px view gets
        // 10 px bars starting at 0, 20, 40, 60 and 80.
        val slot = width / (BARS * 2f - 1)
        for (i in 0 until BARS) {
            // At frame 0 the bars take 0.3, 0.6, 1, 0.6 and 0.3 of the height; each frame shifts
            // this pattern by one bar.
            val level = LEVELS[(i + frame) % LEVELS.size]
            val barHeight = height * level
            val left = i * slot * 2
            val top = (height - barHeight) / 2
            canvas.drawRect(left, top, left + slot, top + barHeight, paint)
        }
        if (animating) {
            frame++
            postInvalidateDelayed(FRAME_MS)
        }
    }

    private companion object {
        const val BARS = 5
        const val FRAME_MS = 150L
        val LEVELS = floatArrayOf(0.3f, 0.6f, 1f, 0.6f)
    }
}
