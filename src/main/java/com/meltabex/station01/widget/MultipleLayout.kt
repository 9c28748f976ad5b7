/*
 * A TransLayout subclass with no added behavior, declared open so other classes may extend it.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import com.colorful.library.widget.TransLayout

open class MultipleLayout @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : TransLayout(ctx, attrs)
