package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A tappable row: label and "〉" arrow come from its XML children.
 */
class ViewMoreGroupView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : FrameLayout(ctx, attrs)
