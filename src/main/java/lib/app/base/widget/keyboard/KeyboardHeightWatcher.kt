/*
 * Watches global layouts of a window's decor view. The keyboard height is taken as the part of the
 * root view below the visible display frame. The watcher registers itself in the constructor and
 * reports only when that height changes.
 */
package lib.app.base.widget.keyboard

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardHeightWatcher(private val decorView: View) : ViewTreeObserver.OnGlobalLayoutListener {

    interface KeyboardListener {
        fun onKeyboardHeightChanged(height: Int, isVisible: Boolean)
        fun onKeyboardHidden()
    }

    private var listener: KeyboardListener? = null
    private var lastHeight = 0

    init {
        decorView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun setKeyboardListener(l: KeyboardListener) {
        listener = l
    }

    override fun onGlobalLayout() {
        val frame = Rect()
        decorView.getWindowVisibleDisplayFrame(frame)
        val height = decorView.rootView.height - frame.bottom
        if (height == lastHeight) return
        lastHeight = height
        // Heights of 200 px or less count as hidden: 120 calls onKeyboardHidden, while 900 reports
        // 900 as visible. A first layout with no gap reports nothing, because lastHeight starts at
        // 0.
        if (height > 200) listener?.onKeyboardHeightChanged(height, true) else listener?.onKeyboardHidden()
    }
}
