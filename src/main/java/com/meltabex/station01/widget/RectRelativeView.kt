/*
 * A RelativeLayout subclass with no added behavior, usable as its own layout tag.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class RectRelativeView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : RelativeLayout(ctx, attrs)
