// Stand-in for the colorful library's TransLayout (com.colorful.library.widget): not served by the registries here.
// Children tagged "loading" / "empty" / "error" are the state views; missing ones are built in code.
package com.colorful.library.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

open class TransLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private var states: Map<String, View>? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        stateViews()
    }

    fun showLoading() = show("loading")

    fun showContent() = show(null)

    fun showEmpty() = show("empty")

    fun showError() = show("error")

    private fun show(tag: String?) {
        for ((key, view) in stateViews()) {
            view.visibility = if (key == tag) View.VISIBLE else View.GONE
        }
    }

    private fun stateViews(): Map<String, View> {
        states?.let { return it }
        val found = mutableMapOf<String, View>()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val tag = child.tag
            if (tag is String && tag in STATE_TAGS && tag !in found) found[tag] = child
        }
        val built = mutableMapOf<String, View>()
        for (tag in STATE_TAGS) {
            if (tag !in found) built[tag] = buildStateView(tag)
        }
        for (view in found.values) {
            removeView(view)
            addView(view)
        }
        for (view in built.values) {
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        val all = found + built
        states = all
        return all
    }

    private fun buildStateView(tag: String): View {
        val view = when (tag) {
            "loading" -> LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(ProgressBar(context))
                addView(TextView(context).apply { text = "加载中..." })
            }
            "empty" -> TextView(context).apply {
                gravity = Gravity.CENTER
                text = "暂无数据"
            }
            else -> TextView(context).apply {
                gravity = Gravity.CENTER
                text = "加载失败"
            }
        }
        view.tag = tag
        view.setBackgroundColor(Color.WHITE)
        view.isClickable = true
        view.visibility = View.GONE
        return view
    }

    private companion object {
        val STATE_TAGS = listOf("loading", "empty", "error")
    }
}
