/*
 * Process-wide map from emoji asset path to its decoded drawable, filled by
 * EmojiLayout.emojiDrawable.
 */
package com.meltabex.station01.util.emoji

import android.graphics.drawable.BitmapDrawable

object EmojiCache {

    val drawables: MutableMap<String, BitmapDrawable> = HashMap()
}
