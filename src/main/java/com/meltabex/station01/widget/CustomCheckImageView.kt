package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * A check box drawn by its `selector_check` source: `isSelected` picks the checked picture.
 */
class CustomCheckImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatImageView(ctx, attrs)
