/*
 * A main-thread Handler that delivers a TICK message every intervalMs while started; subclasses
 * handle it in handleMessage. The next tick is queued only after each dispatch, so one period is
 * the interval plus the handling time. stop ends the chain, including when called from
 * handleMessage.
 */
package lib.app.base.util

import android.os.Handler
import android.os.Looper
import android.os.Message

abstract class CountdownHandler(private val intervalMs: Long) : Handler(Looper.getMainLooper()) {

    private var running = false

    fun start() {
        running = true
        // Removing queued ticks first means a second start restarts the interval instead of
        // running two chains.
        removeMessages(TICK)
        sendEmptyMessageDelayed(TICK, intervalMs)
    }

    fun stop() {
        running = false
        removeMessages(TICK)
    }

    override fun dispatchMessage(msg: Message) {
        super.dispatchMessage(msg)
        if (running && msg.what == TICK) {
            removeMessages(TICK)
            sendEmptyMessageDelayed(TICK, intervalMs)
        }
    }

    private companion object {
        const val TICK = 1
    }
}
