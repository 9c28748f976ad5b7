package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A settings row whose switch image (a `selector_toggle` child) follows the row's `isSelected`.
 */
class ToggleLayoutView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : FrameLayout(ctx, attrs)
